/*
 * Combines two dependency sources for a gantt: serviceProvider.getLinkProvider over the config,
 * and the gantt manager's dependency provider, which also needs the item id resolver.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.links.DependencyUpdateSelectingProvider

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderLinkProviderClosure2(
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider,
        private val manager: JiraGanttServiceProviderManager
) : () -> DependencyUpdateSelectingProvider {

    override fun invoke(): DependencyUpdateSelectingProvider {
        val jiraLinkProvider = serviceProvider.getLinkProvider(serviceProvider.config)
        val aoLinkProvider = manager.ganttManager.getDependencyProvider(serviceProvider.gantt, serviceProvider.itemIdResolver, serviceProvider.config)
        // The jira provider is passed first and the stored one second; choosing between them is
        // left to DependencyUpdateSelectingProvider.
        return DependencyUpdateSelectingProvider(jiraLinkProvider, aoLinkProvider)
    }
}
