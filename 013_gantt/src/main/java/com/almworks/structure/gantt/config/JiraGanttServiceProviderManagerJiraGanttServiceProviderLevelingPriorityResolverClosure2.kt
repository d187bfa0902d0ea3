/*
 * Builds a LevelingPriorityResolver from the gantt config and a predicate that asks the manager's
 * issue field registry whether an attribute spec is a rank spec.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.leveling.LevelingPriorityResolver

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderLevelingPriorityResolverClosure2(
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider,
        private val manager: JiraGanttServiceProviderManager
) : () -> LevelingPriorityResolver {

    /**
     * The lambda reads manager.issueFieldAttributeRegistry at each test, not once at construction.
     */
    override fun invoke() = LevelingPriorityResolver(
            serviceProvider.config,
            { spec: AttributeSpec<*> -> manager.issueFieldAttributeRegistry.isRankSpec(spec) }
    )
}
