/*
 * Builds, on each invoke, the attribute provider chain for one gantt from the manager's shared
 * services and the service provider's gantt, config, owner, forest spec and item id resolver.
 * Stored bar attributes from the gantt manager are wrapped in
 * MemoMilestoneAwareBarAttributeProvider and combined with issue-field attributes; sandbox gantts
 * get one more subtask sprint layer, and the result is always wrapped in a sprint-aware provider.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.attributes.BarAttributeProviderComposite
import com.almworks.structure.gantt.attributes.GanttSprintAwareAttributeProvider
import com.almworks.structure.gantt.attributes.IssueFieldBarAttributeProvider
import com.almworks.structure.gantt.gantt.isSandbox

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderAttributeProviderClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider)
    : () -> GanttSprintAwareAttributeProvider {

    override fun invoke(): GanttSprintAwareAttributeProvider {
        // Needs serviceProvider.itemIdResolver and config, so building this provider first obtains
        // those values.
        val aoAttributeProvider = manager.ganttManager.getAttributeProvider(serviceProvider.gantt, serviceProvider.itemIdResolver, serviceProvider.config)
        val issueFieldAttributeProvider = IssueFieldBarAttributeProvider(
                serviceProvider.config,
                manager.forestAccessCache,
                serviceProvider.owner,
                manager.attributeService,
                serviceProvider.forestSpec,
                serviceProvider.estimateProviderFactory,
                manager.issueFieldAttributeRegistry,
                manager.jiraAgile,
                manager.timeZoneManager,
                serviceProvider.gantt
        )
        // Only the stored provider goes through this wrapper; the issue-field provider sits beside
        // it in the composite, not inside it.
        val memoBarAttributeProvider = MemoMilestoneAwareBarAttributeProvider(aoAttributeProvider, serviceProvider.config, manager.rowManager, manager.attributeService, serviceProvider.forestSpec)
        // Order is memo provider first, issue-field provider second; how overlapping attributes
        // are merged is left to BarAttributeProviderComposite.
        val mainAttributeProvider = BarAttributeProviderComposite(
                memoBarAttributeProvider,
                issueFieldAttributeProvider
        )
        // Sandbox gantts additionally resolve sprint attributes for subtasks
        val resultAttributeProvider = if (serviceProvider.gantt.isSandbox())
            SubtaskSprintAttributeProvider(
                    mainAttributeProvider,
                    serviceProvider.config,
                    serviceProvider.gantt,
                    manager.forestService,
                    manager.rowManager,
                    manager.sandboxAttributesProvider,
                    serviceProvider.itemIdResolver
            )
        else mainAttributeProvider
        // Outermost layer in both branches, so the sprint-aware wrapper also sees subtask sprint
        // values on sandbox gantts.
        return GanttSprintAwareAttributeProvider(resultAttributeProvider, serviceProvider.config, serviceProvider.sprintScheduler)
    }
}
