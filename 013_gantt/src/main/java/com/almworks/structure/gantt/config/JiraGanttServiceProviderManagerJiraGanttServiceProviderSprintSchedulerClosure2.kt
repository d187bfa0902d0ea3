/*
 * Creates a CachedGanttSprintScheduler for the gantt and its owner over the manager's sprint
 * source; each invoke yields a new scheduler, so any cache lives inside that instance.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.agile.CachedGanttSprintScheduler

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderSprintSchedulerClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> CachedGanttSprintScheduler {

    override fun invoke(): CachedGanttSprintScheduler {
        return CachedGanttSprintScheduler(manager.ganttSprintSource, serviceProvider.gantt, serviceProvider.owner)
    }
}
