/*
 * Builds a row filter for the gantt's owner over the manager's forest access cache, using
 * DEFAULT_RESOURCE_PREDICATE, which accepts only BarType.TASK.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.resources.SecuredBarTypeRowFilter

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderRowFilterClosure2(
        private val manager: JiraGanttServiceProviderManager,
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> SecuredBarTypeRowFilter {

    override fun invoke(): SecuredBarTypeRowFilter {
        return SecuredBarTypeRowFilter(manager.forestAccessCache, serviceProvider.owner, DEFAULT_RESOURCE_PREDICATE)
    }
}
