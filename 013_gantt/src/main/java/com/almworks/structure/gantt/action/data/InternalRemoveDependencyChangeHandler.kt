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
 * Removes a dependency that is not an issue link (an end is not an issue) from the gantt's own dependency storage
 * through the internal link updater; undone by storing it again.
 */
class InternalRemoveDependencyChangeHandler(
    serviceProviderManager: JiraGanttServiceProviderManager,
    i18nProvider: I18nProvider,
    idFactory: GanttIdFactory,
    linkManager: IssueLinkManager,
    eventBridge: IssueEventBridge,
    ganttManager: GanttManager,
    aoDependencyStorage: InternalDependencyStorage,
    itemTracker: ItemTracker
) : AbstractDependencyChangeHandler<InternalDependencyChange.Remove, InternalLinkType>(
    serviceProviderManager, i18nProvider, idFactory, linkManager, eventBridge, ganttManager, aoDependencyStorage, itemTracker
) {
    override val changeType: KClass<InternalDependencyChange.Remove> = InternalDependencyChange.Remove::class
    /**
     * This is an unbound member reference, called with the link updater as its first argument.
     * Together with reverseChange it mirrors the create handler.
     */
    override val operation = LinkUpdater<InternalLinkType>::removeLink

    /**
     * Uses the internal updater, because an end of this dependency is not an issue and there is no
     * issue link to remove.
     */
    override fun updater(ganttId: Long) = internalUpdater(ganttId)

    /**
     * The undo stores the same resolved dependency again, so its ends and lag come back as they
     * were.
     */
    override suspend fun reverseChange(dependency: ResolvedDependency<InternalLinkType>) =
        InternalDependencyChange.Create(dependency)

    /**
     * Intentionally empty: nothing further is done after an internal dependency is removed.
     */
    override suspend fun postProcessChange(change: InternalDependencyChange.Remove, context: AttributeChangeContext<AppliedEffectBatch>) {
    }
}
