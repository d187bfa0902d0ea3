/*
 * Finds the main Gantt for the base structure in an attribute provider context, for loader
 * providers built on this class. The lookup goes to the GanttManager passed in, and a
 * GanttException is logged and turned into an empty result.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import org.slf4j.LoggerFactory
import java.util.Optional

abstract class GanttAwareLoaderProvider(private val ganttManager: GanttManager) : AttributeLoaderProvider {
    private val logger = LoggerFactory.getLogger(GanttAwareLoaderProvider::class.java)

    fun getMainGantt(context: AttributeProviderContext): Optional<Gantt> {
        val structureId = context.baseStructureId
        // A base structure id of 0 returns empty at once, without asking the manager.
        if (structureId == 0L) {
            return Optional.empty()
        }
        return try {
            ganttManager.getMainGantt(structureId)
        } catch (e: GanttException) {
            logger.warn("Failed to get gantt for: {}", e.message)
            Optional.empty<Gantt>()
        }

    }
}
