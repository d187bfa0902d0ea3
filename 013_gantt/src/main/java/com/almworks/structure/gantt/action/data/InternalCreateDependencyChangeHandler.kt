package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.links.InternalDependencyStorage
import com.almworks.structure.gantt.links.LinkTypeIdentity.InternalLinkType
import com.almworks.structure.gantt.links.LinkUpdater
import com.almworks.structure.gantt.links.ResolvedDependency
import com.atlassian.jira.issue.link.IssueLinkManager
import kotlin.reflect.KClass

/**
 * Stores a new dependency that is not an issue link (an end is not an issue) in the gantt's own dependency storage,
 * through the internal link updater (which stores its lag too); undone by removing it.
 */
class InternalCreateDependencyChangeHandler(
    serviceProviderManager: JiraGanttServiceProviderManager,
    i18nProvider: I18nProvider,
    idFactory: GanttIdFactory,
    linkManager: IssueLinkManager,
    eventBridge: IssueEventBridge,
    ganttManager: GanttManager,
    aoDependencyStorage: InternalDependencyStorage,
    itemTracker: ItemTracker
) : AbstractDependencyChangeHandler<InternalDependencyChange.Create, InternalLinkType>(
    serviceProviderManager, i18nProvider, idFactory, linkManager, eventBridge, ganttManager, aoDependencyStorage, itemTracker
) {
    override val changeType: KClass<InternalDependencyChange.Create> = InternalDependencyChange.Create::class
    /**
     * This is an unbound member reference, so it is called with the link updater as its first
     * argument. Pointing it at removeLink would turn this handler into the remove one.
     */
    override val operation = LinkUpdater<InternalLinkType>::createLink

    /**
     * Uses the internal updater, not the issue-link one, because an end of this dependency is not
     * an issue.
     */
    override fun updater(ganttId: Long) = internalUpdater(ganttId)

    /**
     * The undo removes the same resolved dependency that was stored, lag included.
     */
    override suspend fun reverseChange(dependency: ResolvedDependency<InternalLinkType>) =
        InternalDependencyChange.Remove(dependency)

    /**
     * Intentionally empty: nothing further is done after an internal dependency is stored.
     */
    override suspend fun postProcessChange(change: InternalDependencyChange.Create, context: AttributeChangeContext<AppliedEffectBatch>) {
    }
}
