/*
 * Creates a new MaxCapacityResolver from the gantt's config each time it is invoked, using nothing
 * from the manager.
 */
package com.almworks.structure.gantt.config

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderMaxCapacityResolverClosure2(
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> MaxCapacityResolver {

    override fun invoke(): MaxCapacityResolver {
        return MaxCapacityResolver(serviceProvider.config)
    }
}
