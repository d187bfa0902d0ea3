package com.almworks.structure.gantt.resources

/** A stored bar whose resource names a user: its gantt, its row in BarAttributesAO and its resource (AOResourceBarKeyChangeHandler). */
internal data class MatchedRow(val ganttId: Long, val id: Long, val resValue: TypedResourceValue)
