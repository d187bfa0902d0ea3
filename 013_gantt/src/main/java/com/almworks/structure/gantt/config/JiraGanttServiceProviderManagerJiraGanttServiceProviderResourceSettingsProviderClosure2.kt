/*
 * Obtains the resource settings provider for a gantt from the manager's factory, keyed by gantt id
 * and given the config, the assignment provider and the forest inside the latest versioned forest.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderResourceSettingsProviderClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> DefaultsAwareResourceSettingsProvider {

    override fun invoke(): DefaultsAwareResourceSettingsProvider {
        // The forest passed is whatever serviceProvider.latestVersionedForest holds when this
        // runs.
        return manager.resourceSettingsProviderFactory.get(
                serviceProvider.gantt.id,
                serviceProvider.config,
                serviceProvider.assignmentProvider,
                serviceProvider.latestVersionedForest.forest
        )
    }
}
