package com.almworks.structure.gantt.sandbox.history

import com.almworks.structure.commons.db.StorageSubsystemException
import com.almworks.structure.gantt.storage.entity.sandbox.HistoryItemAO

/**
 * The error logged when a restore record whose state update failed cannot be deleted.
 */
internal class ServerSandboxHistoryManagerAppendRestoreMessageClosure(
        private val sandboxId: Long,
        private val restoreRecord: HistoryItemAO,
        private val ex: StorageSubsystemException) : () -> String {

    /**
     * A function, so the text is built only when it is called. It names both the record and the
     * sandbox so the leftover row can be found.
     */
    override fun invoke(): String =
            "Failed to delete restore record ${restoreRecord.id} of sandbox $sandboxId: ${ex.message}"
}
