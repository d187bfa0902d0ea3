package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.jira.structure.api.auth.StructureAuth

/**
 * A sprint change names the sprint as the agile integration formats it for the current user; a
 * sprint that cannot be found (or no agile add-on) shows its id.
 */
object SprintFormatter : ParameterizedFormatter, WithTextParam {
    override fun getTextFromValue(value: Any, ctx: ChangeFormatterContext): String {
        // Cast through Number, so both Integer and Long values read from JSON work.
        val sprintId = (value as Number).toLong()
        val user = StructureAuth.getUser()
        // A sprint that cannot be found falls back to its bare id, for example "42".
        val sprint = ctx.jiraAgile.sprintServicesWrapper.getSprint(user, sprintId) ?: return sprintId.toString()
        return ctx.jiraAgile.formatSprintName(sprint, user)
    }
}
