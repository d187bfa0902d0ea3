/*
 * Supplies a gantt's configuration by looking up the manager's slicesProvider with the gantt id
 * each time it is invoked, with no caching here.
 */
package com.almworks.structure.gantt.config

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderConfigClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> Config<GanttConfigDto> {

    override fun invoke(): Config<GanttConfigDto> {
        return manager.slicesProvider.get(serviceProvider.gantt.id)
    }
}
