/*
 * Turns a progress dependency into a ratio that is either inside 0..1 or undefined. Group rows
 * read the group spec passed in by the caller, and task rows read this Gantt's task progress spec.
 * Both overrides end in getValue, so the same missing-value and range rules apply to each kind of
 * row.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.withGanttRef
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.attributes.GanttGroupAwareLoader
import com.almworks.structure.gantt.gantt.StructureGanttId

/**
 * Loads the progress of a group from [myGroupSpec] and the progress of a single task from [taskProgressSpec].
 * Values outside of 0..1 are reported as undefined.
 */
class ProgressLoader(
    assemblyProvider: GanttAssemblyProvider, idFactory: GanttIdFactory, ganttId: StructureGanttId,
    spec: AttributeSpec<Number>,
    private val myGroupSpec: AttributeSpec<Number>) : GanttGroupAwareLoader<Number>(assemblyProvider, idFactory, ganttId, spec) {

    /**
     * Scoped to this Gantt with withGanttRef, so task rows read the progress of this Gantt and not
     * of another one.
     */
    private val taskProgressSpec = GanttAttributeSpecs.TASK_PROGRESS_SPEC.withGanttRef(ganttId)

    override fun loadGroupValue(context: AttributeLoaderContext): AttributeValue<Number> {
        return getValue(context, myGroupSpec)
    }

    override fun loadTaskValue(context: SingleRowAttributeContext): AttributeValue<Number> {
        return getValue(context, taskProgressSpec)
    }

    private fun getValue(context: AttributeLoaderContext, spec: AttributeSpec<Number>): AttributeValue<Number> {
        val ratioValue = context.getDependencyAttributeValue(spec)
        // A missing dependency value becomes 0 through the value(0) extension, so a row with no
        // progress shows 0.0 rather than undefined.
        val progress = ratioValue.value(0).toDouble()
        // The range includes both ends: 0.0 and 1.0 are kept, while 1.2, -0.1 and NaN all become
        // undefined.
        return if (progress in 0.0..1.0) AttributeValue.of(progress) else AttributeValue.undefined()
    }

    /**
     * getValue can only read specs declared here, so a new spec read in getValue must be added to
     * this set as well.
     */
    override fun getAttributeDependencies(): Set<AttributeSpec<Number>?> {
        return setOf(myGroupSpec, taskProgressSpec)
    }

    override fun getCachingStrategy(): AttributeCachingStrategy {
        return AttributeCachingStrategy.SHOULD
    }
}
