/*
 * Lazily builds the access-denied message; a null structure id prints as null.
 */
package com.almworks.structure.gantt.action

internal class GanttActionServiceImplAccessDeniedClosure(private val structureId: Long?) : () -> String {
    override fun invoke(): String {
        return "Access denied for structure: $structureId"
    }
}
