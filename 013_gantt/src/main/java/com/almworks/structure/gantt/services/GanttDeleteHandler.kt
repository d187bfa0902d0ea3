/*
 * Listens for GanttDeletedEvent while the component is started and passes the deleted gantt's id
 * to each registered deletion handler in list order. A handler that throws is logged with the
 * structure and gantt ids and skipped, so later handlers still run.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.services.deletion.GanttDeletionHandler
import com.atlassian.event.api.EventListener
import com.atlassian.event.api.EventPublisher

import org.slf4j.Logger

class GanttDeleteHandler(private val eventPublisher: EventPublisher,
                         private val deletionHandlers: List<GanttDeletionHandler>) : LifecycleAwareComponent() {

    private val logger: Logger = createLogger(this)

    override fun startComponent() {
        // Registering is what lets the publisher deliver events to onGanttDelete, and
        // stopComponent undoes it.
        eventPublisher.register(this)
    }

    override fun stopComponent() {
        eventPublisher.unregister(this)
    }

    @EventListener
    fun onGanttDelete(event: GanttDeletedEvent) {
        val gantt = event.gantt
        deletionHandlers.forEach { handler ->
            try {
                handler.handleGanttDeletion(gantt)
            } catch (e: Exception) {
                logger.warn("Failed to invoke Gantt Deletion Handler. Structure ID:{}, Gantt ID: {}, handler: {}",
                        gantt.structureId, gantt.ganttId, handler, e)
            }
        }
    }
}
