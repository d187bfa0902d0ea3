/*
 * Identifies one end of a link by its row id and issue id.
 */
package com.almworks.structure.gantt.links

data class LinkEnd(val rowId: Long, val issueId: Long)
