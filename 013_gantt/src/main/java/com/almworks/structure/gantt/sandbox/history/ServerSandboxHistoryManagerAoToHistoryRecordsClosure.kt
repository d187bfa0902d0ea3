package com.almworks.structure.gantt.sandbox.history

import com.almworks.structure.gantt.storage.entity.sandbox.HistoryItemAO

/**
 * Keeps the history items that are nodes of the sandbox's history tree.
 */
internal class ServerSandboxHistoryManagerAoToHistoryRecordsClosure(private val knownTreeItems: Set<Int>) : (HistoryItemAO) -> Boolean {

    /**
     * Items whose id is not a node of the tree are dropped from the records.
     */
    override fun invoke(item: HistoryItemAO): Boolean = item.id in knownTreeItems
}
