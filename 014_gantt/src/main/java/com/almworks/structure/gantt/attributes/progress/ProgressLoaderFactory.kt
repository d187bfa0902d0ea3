/*
 * Builds the progress loader for one Gantt and supplies its group spec. That spec is a ratio
 * attribute made from task work progress over task work, with both scoped to the same Gantt. The
 * finished ProgressLoader is then handed to ganttAwareLoaderFactory, which returns the loader the
 * caller receives.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.withGanttRef
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.attributes.GanttAwareLoaderFactory
import com.almworks.structure.gantt.gantt.StructureGanttId

class ProgressLoaderFactory(
    private val ganttAssemblyProvider: GanttAssemblyProvider,
    private val idFactory: GanttIdFactory,
    private val ganttAwareLoaderFactory: GanttAwareLoaderFactory
) {
    fun createProgressLoader(structureGanttId: StructureGanttId, spec: AttributeSpec<Number>): AttributeLoader<Number> {
        // A new group spec is derived on each call, so every loader gets a ratio bound to its own
        // Gantt.
        val groupSpec = getDerivedRatioAttribute(structureGanttId)
        val loader = ProgressLoader(ganttAssemblyProvider, idFactory, structureGanttId,
            spec, groupSpec)
        // The wrapper is keyed by the Gantt's ganttId and not by the StructureGanttId that the
        // specs use.
        return ganttAwareLoaderFactory.get(structureGanttId.ganttId, loader)
    }

    /**
     * The quotient is work times progress (see TaskWorkProgressLoader) and the divisor is work, so
     * the resulting ratio weighs each task by its work. The "type" parameter is passed as the
     * string "strict", and SumsRatioLoader decides what that means.
     */
    private fun getDerivedRatioAttribute(structureGanttId: StructureGanttId): AttributeSpec<Number> {
        return SumsRatioLoader.RATIO_SPEC
            .withParam("quotient", GanttAttributeSpecs.TASK_WORK_PROGRESS_SPEC.withGanttRef(structureGanttId))
            .withParam("divisor", GanttAttributeSpecs.TASK_WORK_SPEC.withGanttRef(structureGanttId))
            .withParam("type", "strict")
    }
}
