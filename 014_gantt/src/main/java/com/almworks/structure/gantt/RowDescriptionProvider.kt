package com.almworks.structure.gantt

/**
 * Names a row for messages about changes made to the chart (an issue key, or the row's summary).
 */
fun interface RowDescriptionProvider {
    /**
     * A fun interface, so a Kotlin lambda can stand for it.
     */
    fun getDescription(rowId: Long): String
}
