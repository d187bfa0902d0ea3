/*
 * Looks up the gantt's owner through the gantt manager; the result is nullable, so anything built
 * from it must cope with no owner.
 */
package com.almworks.structure.gantt.config

import com.atlassian.jira.user.ApplicationUser

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderOwnerClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> ApplicationUser? {

    override fun invoke(): ApplicationUser? = manager.ganttManager.getOwner(serviceProvider.gantt)
}
