/*
 * Constructs a ServerLevelingPriorityProvider for one gantt, mixing manager-wide services such as
 * attributes, the field registry, assembly, auth and sandbox attributes with the gantt's own
 * forest spec, config and owner.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.leveling.ServerLevelingPriorityProvider

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderLevelingPriorityProviderClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> ServerLevelingPriorityProvider {

    /**
     * Arguments are positional and must match the constructor's order; each invoke returns a new
     * instance, with nothing cached.
     */
    override fun invoke() = ServerLevelingPriorityProvider(
            manager.attributeService,
            manager.issueFieldAttributeRegistry,
            manager.ganttAssemblyProvider,
            serviceProvider.forestSpec,
            serviceProvider.config,
            serviceProvider.owner,
            serviceProvider.gantt,
            manager.ganttAuthHelper,
            manager.aOHelper,
            manager.sandboxAttributesProvider);
}
