/*
 * Pairs a value of any type with a float weight and has data-class equality.
 */
package com.almworks.structure.gantt.calendar.weighed

data class WeighedIndex<T>(
    val weight: Float,
    val index: T
)
