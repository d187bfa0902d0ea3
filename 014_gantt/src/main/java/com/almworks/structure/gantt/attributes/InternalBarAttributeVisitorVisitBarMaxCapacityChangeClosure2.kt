/*
 * Lazily builds an error message naming an invalid max capacity value.
 */
package com.almworks.structure.gantt.attributes

internal class InternalBarAttributeVisitorVisitBarMaxCapacityChangeClosure2(private val maxCapacity: Double?) : () -> String {
    override fun invoke(): String {
        return "Invalid max capacity: $maxCapacity"
    }
}
