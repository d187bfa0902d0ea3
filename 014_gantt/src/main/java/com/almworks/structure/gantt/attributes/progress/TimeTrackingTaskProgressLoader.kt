/*
 * Computes a task's progress from time tracking. Total work comes from the Gantt's task work
 * attribute and completed work comes from time spent. ProgressCalculator combines them with the
 * resolution flag and the remaining-estimate setting, and a null result falls back to 0.0.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.structure.gantt.attributes.withGanttRef
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.gantt.IGantt
import com.google.common.collect.Sets

class TimeTrackingTaskProgressLoader(
    gantt: IGantt,
    config: EstimationSettings, spec: AttributeSpec<Number>,
    globalTrail: TrailItemSet
) : ProgressSpecAwareTaskProgressAttributeLoader(config, spec, globalTrail) {
    /**
     * Scoped with the Gantt object, so total work is read from this Gantt's task work attribute.
     */
    private val taskWorkSpec = GanttAttributeSpecs.TASK_WORK_SPEC.withGanttRef(gantt)

    /**
     * When ProgressCalculator returns null, the Elvis operator turns the result into 0.0, so this
     * loader always yields a number.
     */
    override fun calculateTaskProgress(resolved: Boolean, context: AttributeLoaderContext) =
        ProgressCalculator.calculateTaskProgress(
            resolved, getTotalWork(context).toDouble(),
            context.getCompletedWork(), config.useTimeTrackingRemainingEstimate()
        ) ?: 0.0

    /**
     * These extra specs are joined to the parent's set so the context supplies every value the
     * calculation reads.
     */
    override fun getAttributeDependencies(): Set<AttributeSpec<*>?> {
        return Sets.union(
            super.getAttributeDependencies(), setOf(
                SharedAttributeSpecs.TIME_SPENT, SharedAttributeSpecs.REMAINING_ESTIMATE,
                SharedAttributeSpecs.ORIGINAL_ESTIMATE,
                taskWorkSpec
            )
        )
    }

    /**
     * A missing value is read as 0. toLong drops any fraction, so 7.9 becomes 7 before it is
     * turned back into a Double for the calculator.
     */
    private fun getTotalWork(context: AttributeLoaderContext) =
        context.getDependencyAttributeValue(taskWorkSpec).value(0L).toLong()
}
