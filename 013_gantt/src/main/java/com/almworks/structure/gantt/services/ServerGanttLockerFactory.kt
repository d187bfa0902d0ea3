package com.almworks.structure.gantt.services

import com.almworks.structure.commons.platform.StructureLockingException
import com.almworks.structure.commons.platform.SyncToolsFactory
import kotlinx.coroutines.runBlocking

/**
 * Gantt lockers on the main plug-in's lockers: one lock a gantt id, by locker id.
 */
class ServerGanttLockerFactory(private val syncToolsFactory: SyncToolsFactory) : GanttLockerFactory {
    override fun getLocker(lockerId: String): GanttLocker {
        val locker = syncToolsFactory.getLocker<Long>(lockerId, 10)
        return object : GanttLocker {
            override fun <T> withLock(ganttId: Long, block: suspend () -> T, onError: (GanttLockingException) -> T): T =
                try {
                    // runBlocking holds both the lock and this thread until the suspend block
                    // ends. Only a locking failure goes to onError; other exceptions pass through.
                    locker.withLock<T, RuntimeException>(ganttId) { runBlocking { block() } }
                } catch (e: StructureLockingException) {
                    onError(GanttLockingException(e))
                }
        }
    }
}
