/*
 * Creates Jira issue links as Gantt dependencies through the shared dependency handler. The
 * handler declares which change type it takes, which link updater operation runs it, and which
 * updater is used for a Gantt. The reverse of a creation is removing the same resolved dependency.
 * After the change, any lag is stored in the internal dependency storage, keyed by Gantt, both
 * bars and dependency type.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.links.BarDependencyMask
import com.almworks.structure.gantt.links.InternalDependencyStorage
import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType
import com.almworks.structure.gantt.links.LinkUpdater
import com.almworks.structure.gantt.links.ResolvedDependency
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.issue.link.IssueLinkManager
import kotlin.reflect.KClass

internal class JiraCreateDependencyChangeHandler(
    serviceProviderManager: JiraGanttServiceProviderManager,
    i18nProvider: I18nProvider,
    idFactory: GanttIdFactory,
    linkManager: IssueLinkManager,
    eventBridge: IssueEventBridge,
    ganttManager: GanttManager,
    aoDependencyStorage: InternalDependencyStorage,
    itemTracker: ItemTracker
) : AbstractDependencyChangeHandler<JiraDependencyChange.Create, JiraLinkType>(
    serviceProviderManager,
    i18nProvider,
    idFactory,
    linkManager,
    eventBridge,
    ganttManager,
    aoDependencyStorage,
    itemTracker
) {

    override val changeType: KClass<JiraDependencyChange.Create> = JiraDependencyChange.Create::class
    /**
     * This is an unbound method reference, so the call must pass a LinkUpdater as its first
     * argument, followed by the createLink arguments.
     */
    override val operation = LinkUpdater<JiraLinkType>::createLink

    /**
     * Links made by this handler go through the Jira updater for the given Gantt id.
     */
    override fun updater(ganttId: Long) = jiraUpdater(ganttId)

    /**
     * Removing the dependency that was created undoes the creation.
     */
    override suspend fun reverseChange(dependency: ResolvedDependency<JiraLinkType>) =
        JiraDependencyChange.Remove(dependency)

    override suspend fun postProcessChange(
        change: JiraDependencyChange.Create,
        context: AttributeChangeContext<AppliedEffectBatch>
    ) {
        // Destructuring is by position, so the four names must follow the dependency's component
        // order.
        val (predecessor, successor, dependencyType, lag) = change.dependency
        // A dependency with no lag needs no stored record, so the method ends here.
        lag ?: return
        // The Boolean result of setLag is read as whether a stored record already existed and took
        // the new lag.
        aoDependencyStorage.setLag(
            context.ganttId,
            predecessor.ganttId,
            successor.ganttId,
            dependencyType.type,
            lag
        ).also {
            if (!it) { // no stored record to update, create one with the lag time mask
                aoDependencyStorage.create(
                    context.ganttId,
                    predecessor.ganttId,
                    successor.ganttId,
                    dependencyType.type,
                    lag,
                    BarDependencyMask.LAG_TIME.code
                )
            }
        }
    }


}
