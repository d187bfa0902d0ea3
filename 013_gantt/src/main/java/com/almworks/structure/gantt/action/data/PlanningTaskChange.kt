/*
 * Binds a field to a nullable value of that field's type.
 */
package com.almworks.structure.gantt.action.data

interface PlanningTaskChange<T> : BarAttributeChange {
    val field: PlanningTaskField<T>
    val value: T?
}
