/*
 * Returns the newest versioned forest for the service provider's forest spec by asking the
 * manager's forest service for its forest source and reading latest on every call.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.forest.VersionedForest

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderLatestVersionedForestClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> VersionedForest {

    override fun invoke(): VersionedForest {
        return manager.forestService.getForestSource(serviceProvider.forestSpec).latest
    }
}
