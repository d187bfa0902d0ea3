package com.almworks.structure.gantt.sandbox.history

import com.almworks.structure.gantt.exception.GanttRuntimeException

/**
 * The warning logged when a change of a history step cannot be counted.
 */
internal class ServerSandboxHistoryManagerCalculateChangesClosure3(private val e: GanttRuntimeException) : () -> String {

    /**
     * Only the exception's message is kept, not its stack trace.
     */
    override fun invoke(): String = "Cannot count sandbox changes: ${e.message}"
}
