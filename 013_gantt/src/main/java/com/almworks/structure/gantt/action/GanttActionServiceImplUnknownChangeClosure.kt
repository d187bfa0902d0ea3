/*
 * Lazily builds an "Unknown Change" message that names the given change type.
 */
package com.almworks.structure.gantt.action

internal class GanttActionServiceImplUnknownChangeClosure(private val changeType: String) : () -> String {
    override fun invoke(): String {
        return "Unknown Change: $changeType"
    }
}
