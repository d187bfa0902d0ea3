/*
 * Role callback used during validation: when a real role is chosen (id not -1) but no projects are
 * selected, it records an error on the projects field.
 */
package com.almworks.structure.gantt.template

import com.almworks.jira.structure.api.template.NewStructureTemplateContext
import com.almworks.jira.structure.api.util.StructureUtil

internal class NewAgileGanttTemplateAgileInitialStepValidateStepClosure(private val stepParams: Map<String, Any>, private val context: NewStructureTemplateContext) : (Long) -> Unit {
    override fun invoke(it: Long) {
        val projects = StructureUtil.getMultiParameterLong(stepParams, PROJECTS)
        if (it != -1L && projects.isEmpty()) {
            context.addError(PROJECTS, context.getText("s.tpl.step.general.no-projects"))
        }
    }
}
