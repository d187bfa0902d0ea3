/*
 * Listens for Structure item conversion events while the component is started, and passes each
 * qualifying event to every registered GanttPlanningTaskConversionHandler. Only
 * planning-task-to-issue conversions in a structure that has a main gantt are handled. The event
 * is rewrapped with the gantt id and both items serialized as strong item ids. Each handler runs
 * in its own try block, so one failure is logged and the rest still run. Afterwards the target
 * issue is recorded as changed in the item tracker.
 */
package com.almworks.structure.gantt.services.conversion

import com.almworks.jira.structure.api.event.StructureItemConvertedEvent
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.storage.id.serializeItemId
import com.almworks.structure.gantt.storage.id.strong
import com.atlassian.event.api.EventListener
import com.atlassian.event.api.EventPublisher

class PlanningTaskConvertHandler(
    private val eventPublisher: EventPublisher,
    private val ganttManager: GanttManager,
    private val itemTracker: ItemTracker,
    private val conversionHandlers: List<GanttPlanningTaskConversionHandler>,
    private val itemTypeRegistry: ItemTypeRegistry
) : LifecycleAwareComponent() {

    private val logger = createLogger(this)

    /**
     * Registration and unregistration follow the component lifecycle, so events arrive only
     * between start and stop.
     */
    override fun startComponent() {
        eventPublisher.register(this)
    }

    override fun stopComponent() {
        eventPublisher.unregister(this)
    }

    @EventListener
    fun onItemConvertedEvent(event: StructureItemConvertedEvent) {
        if (!CoreIdentities.isPlanningTask(event.sourceItemId)) {
            logger.warn("Source item is not planning tasks, event skipped")
            return
        }
        if (!CoreIdentities.isIssue(event.targetItemId)) {
            logger.warn("Target item is not an issue, event skipped")
            return
        }

        // Structures without a main gantt are skipped without logging. The outer catch stops any
        // failure, such as one during id serialization, from escaping the listener.
        val gantt = ganttManager.getMainGantt(event.structureId).orElse(null)
        if (gantt != null) {
            try {
                callHandlers(createGanttEvent(gantt.id, event))
            } catch (e: Exception) {
                logger.error("Planning task conversion handling failed with exception", e)
            }
        }
    }

    private fun callHandlers(event: GanttPlanningTaskConversionEvent) {
        conversionHandlers.forEach {
            try {
                it.handlePlanningTaskConversion(event)
            } catch (e: Exception) {
                logger.error("Conversion handler {} execution failed with exception: {}", it, e.message)
            }
        }

        // Runs after every handler, whether or not any of them failed.
        itemTracker.recordChange(event.targetItemId)

        logger.info("Planning task {} conversion to the issue {} handled", event.sourceItemId, event.targetItemId)
    }

    private fun createGanttEvent(ganttId: Long, event: StructureItemConvertedEvent): GanttPlanningTaskConversionEvent {
        return GanttPlanningTaskConversionEvent(
            ganttId,
            event.sourceItemId,
            event.targetItemId,
            serializeItemId(event.sourceItemId),
            serializeItemId(event.targetItemId)
        )
    }

    private fun serializeItemId(itemId: ItemIdentity): String {
        val itemTypeId = itemTypeRegistry.getOrCreateTypeId(itemId.itemType)
        // The item type id is created if it does not exist yet, so serialization always has a
        // numeric type id.
        return strong(serializeItemId(itemId, itemTypeId)).serialize()
    }
}
