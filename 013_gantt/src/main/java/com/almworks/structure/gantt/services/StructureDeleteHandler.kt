/*
 * Removes the Gantt charts tied to a structure when that structure's deletion event arrives.
 * Listening follows the component lifecycle: startComponent registers this handler with the event
 * publisher and stopComponent unregisters it, so no events are handled outside that window.
 */
package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.event.StructureDeletedEvent
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import com.almworks.structure.gantt.gantt.GanttManager
import com.atlassian.event.api.EventListener
import com.atlassian.event.api.EventPublisher
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class StructureDeleteHandler(
    private val ganttManager: GanttManager,
    private val eventPublisher: EventPublisher
) : LifecycleAwareComponent() {

    private val logger: Logger = LoggerFactory.getLogger(StructureDeleteHandler::class.java)

    override fun startComponent() {
        eventPublisher.register(this)
    }

    override fun stopComponent() {
        eventPublisher.unregister(this)
    }

    @EventListener
    fun onStructureDelete(event: StructureDeletedEvent) {
        // Any exception is logged as a warning and swallowed, so a failed cleanup never escapes
        // this listener; the info message is written only when deletion returns normally.
        try {
            ganttManager.deleteAllForStructure(event.structureId)
            logger.info(
                "Gantt had been deleted together with Structure. Structure ID: " +
                        event.structureId + "."
            )
        } catch (e: Exception) {
            logger.warn("Failed to delete Gantt, Structure ID:{}", event.structureId, e)
        }
    }
}
