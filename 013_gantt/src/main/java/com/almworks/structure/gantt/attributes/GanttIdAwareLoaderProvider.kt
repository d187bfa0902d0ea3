package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.gantt.StructureGanttMapping
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.GanttFeature
import org.slf4j.LoggerFactory
import java.util.Optional

/**
 * A provider of attributes of one gantt: the gantt named by the spec's "ganttRef" parameter (a sandbox, when sandboxes
 * are on), else the main gantt of the context's structure.
 */
abstract class GanttIdAwareLoaderProvider(private val structureGanttMapping: StructureGanttMapping) : AttributeLoaderProvider {

    /**
     * Empty when the context has no base structure (id 0) or the mapping throws a GanttException.
     */
    fun resolveGanttId(darkFeatures: GanttDarkFeatures, context: AttributeProviderContext, spec: AttributeSpec<*>): Optional<StructureGanttId> {
        val structureId = context.baseStructureId
        if (structureId == 0L) {
            return Optional.empty()
        }
        return try {
            // A "ganttRef" that is not a map is ignored, and the main gantt is used.
            val ganttRef = (spec.params.get(GANTT_REF_PARAMETER) as? Map<*, *>)?.let { GanttRef.fromMap(it) }
            // While sandboxes are off, a given "ganttRef" is ignored too.
            if (ganttRef != null && darkFeatures.isEnabled(GanttFeature.SANDBOX)) {
                structureGanttMapping.resolveGanttId(structureId, ganttRef.id, ganttRef.name)
            } else {
                structureGanttMapping.getMainGanttId(structureId)
            }
        } catch (e: GanttException) {
            // The failure is only logged; callers see an empty result, not an exception.
            logger.warn("Failed to get gantt for: {}", e.message)
            Optional.empty()
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(GanttIdAwareLoaderProvider::class.java)
    }
}
