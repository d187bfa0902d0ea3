/*
 * Lazily builds the message for a structure whose config could not be found.
 */
package com.almworks.structure.gantt.action

internal class GanttActionServiceImplConfigNotFoundClosure(private val structureId: Long) : () -> String {
    override fun invoke(): String {
        return "Config not found for structure: $structureId"
    }
}
