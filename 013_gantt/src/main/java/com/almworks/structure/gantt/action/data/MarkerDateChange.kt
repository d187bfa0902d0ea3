/*
 * Carries a new date, plus optional name, color and visibility, for one custom marker of a gantt.
 */
package com.almworks.structure.gantt.action.data

import java.time.LocalDate

data class MarkerDateChange(
    val ganttId: Long,
    val id: Long,
    val name: String?,
    val date: LocalDate,
    val colorId: Int?,
    val alwaysVisible: Boolean?
): AttributeChange
