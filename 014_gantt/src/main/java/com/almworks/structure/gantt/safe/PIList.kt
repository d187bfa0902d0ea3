/*
 * Holds a named program increment list with its ordered increments.
 */
package com.almworks.structure.gantt.safe

data class PIList(
    val id: Long,
    val name: String,
    val increments: List<Increment>
)
