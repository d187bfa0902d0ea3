/*
 * Value class for one end of a link, holding its row, item identity and Gantt id.
 */
package com.almworks.structure.gantt.links

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.storage.id.GanttId
import com.atlassian.annotations.PublicApi

@PublicApi
data class LinkEnd(
  val rowId: Long,
  val itemId: ItemIdentity,
  val ganttId: GanttId)
