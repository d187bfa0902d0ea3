/*
 * Gantt change that applies to one bar, identified by its row id.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarAttributeChange : RestGanttChange {
    val rowId: Long
}
