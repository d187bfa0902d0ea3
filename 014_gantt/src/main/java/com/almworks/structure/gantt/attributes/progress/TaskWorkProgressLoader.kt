/*
 * Finds the amount of work already done on a row as task work times task progress, with both specs
 * scoped to one Gantt. ProgressLoaderFactory uses this attribute as the quotient of its group
 * ratio, so each task adds to a group in proportion to its work.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader
import com.almworks.structure.gantt.attributes.withGanttRef
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.gantt.StructureGanttId

class TaskWorkProgressLoader(
    spec: AttributeSpec<Number>,
    ganttId: StructureGanttId) : AbstractDerivedAttributeLoader<Number>(spec) {

    private val taskWorkSpec = GanttAttributeSpecs.TASK_WORK_SPEC.withGanttRef(ganttId)
    private val taskProgressSpec = GanttAttributeSpecs.TASK_PROGRESS_SPEC.withGanttRef(ganttId)

    override fun loadValue(context: DerivedAttributeContext): AttributeValue<Number> {
        // Missing work is read as 0, so a row without work adds nothing to the result.
        val taskWork = context.getDependencyAttributeValue(taskWorkSpec).value(0).toDouble()
        // Missing progress is also read as 0, so such a row counts as no work done.
        val taskProgress = context.getDependencyAttributeValue(taskProgressSpec).value(0).toDouble()
        // For example, work 8 and progress 0.25 give 2.0. Progress is not range-checked here, so a
        // value outside 0..1 is multiplied in as it stands.
        return AttributeValue.of(taskWork * taskProgress)
    }

    /**
     * Both specs are declared so the derived context can supply them to loadValue.
     */
    override fun getAttributeDependencies(): Set<AttributeSpec<Number>?> {
        return setOf(taskWorkSpec, taskProgressSpec)
    }

    override fun getCachingStrategy(): AttributeCachingStrategy {
        return AttributeCachingStrategy.MAY
    }
}
