package com.almworks.structure.gantt.sandbox.history

import com.almworks.structure.gantt.action.data.AttributeChange

/**
 * The warning logged when a history step's redo and undo lists differ in size.
 */
internal class ServerSandboxHistoryManagerCalculateChangesClosure(
        private val redoActions: List<AttributeChange>,
        private val undoActions: List<AttributeChange>) : () -> String {

    /**
     * Both lists are printed in full, because the sizes alone do not show which change lacks its
     * pair.
     */
    override fun invoke(): String =
            "Cannot count sandbox changes: ${redoActions.size} redo actions and ${undoActions.size} undo actions: $redoActions / $undoActions"
}
