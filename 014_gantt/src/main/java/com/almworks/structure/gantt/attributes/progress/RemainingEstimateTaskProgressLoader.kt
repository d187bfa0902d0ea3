/*
 * Works out a task's progress as all-or-nothing: 1.0 when the task is resolved or its estimate is
 * zero, otherwise 0.0. The main gantt reads the shared remaining-estimate attribute. Any other
 * gantt reads the task-work attribute bound to that gantt. Both specs are declared as
 * dependencies, so the loader context can supply them when progress is calculated.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.attributes.withGanttRef
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt
import com.google.common.collect.Sets

class RemainingEstimateTaskProgressLoader(
    val gantt: IGantt,
    config: EstimationSettings,
    spec: AttributeSpec<Number>,
    globalTrail: TrailItemSet
) : ProgressSpecAwareTaskProgressAttributeLoader(config, spec, globalTrail) {
    /**
     * Chosen once at construction from the gantt type, so it stays fixed for this loader.
     */
    private val taskWorkSpec = createSpec(gantt)

    override fun calculateTaskProgress(resolved: Boolean, context: AttributeLoaderContext): Double {
        if (resolved) {
            return 1.0
        } else {
            val rawEstimate = if (gantt.type == GanttType.MAIN) getRemainingEstimate(context) else getRawEstimateValue(context)
            // A missing value reads as -1, which gives 0.0, so an unestimated task counts as not
            // done. Only an estimate of exactly 0 gives 1.0.
            return if (rawEstimate == 0L) 1.0 else 0.0
        }
    }

    private fun getRawEstimateValue(context: AttributeLoaderContext): Long {
        val taskWork = context.getDependencyAttributeValue(taskWorkSpec)
        return taskWork.value(-1L).toLong()
    }

    private fun getRemainingEstimate(context: AttributeLoaderContext): Long {
        val remainingEstimate = context.getDependencyAttributeValue(SharedAttributeSpecs.REMAINING_ESTIMATE)
        return remainingEstimate.value(-1L).toLong()
    }

    override fun getAttributeDependencies(): Set<AttributeSpec<*>?> {
        // Both specs are requested on every gantt, even though each call reads only one of them.
        return Sets.union(super.getAttributeDependencies(), setOf(SharedAttributeSpecs.REMAINING_ESTIMATE, taskWorkSpec))
    }

    companion object {
        @JvmStatic
        private fun createSpec(gantt: IGantt): AttributeSpec<Number> {
            // Only non-main gantts get the gantt-scoped spec.
            return if (gantt.type != GanttType.MAIN) GanttAttributeSpecs.TASK_WORK_SPEC.withGanttRef(gantt) else GanttAttributeSpecs.TASK_WORK_SPEC
        }
    }
}
