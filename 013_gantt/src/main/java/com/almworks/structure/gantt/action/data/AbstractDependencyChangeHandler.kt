/*
 * Base for handlers that apply a dependency link change and return its undo. handle gets an
 * updater for the gantt from the subclass and runs the subclass's operation on the resolved
 * dependency. It stops on an invalid result, otherwise it post-processes and returns the reverse
 * change. Subclasses can build updaters from jiraUpdater, for Jira issue links, or
 * internalUpdater, for links kept in the internal dependency storage; both are created anew per
 * call with current-user i18n.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.links.InternalDependencyStorage
import com.almworks.structure.gantt.links.InternalLinkUpdaterFactory
import com.almworks.structure.gantt.links.IssueLinkUpdaterFactory
import com.almworks.structure.gantt.links.LinkConfigHelper
import com.almworks.structure.gantt.links.LinkTypeIdentity
import com.almworks.structure.gantt.links.LinkUpdater
import com.almworks.structure.gantt.links.ResolvedDependency
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.atlassian.jira.issue.link.IssueLinkManager
import kotlin.reflect.KSuspendFunction2

/**
 * Direct is the applied change, its undo a change of the same link type.
 */
abstract class AbstractDependencyChangeHandler<Direct : DependencyChange<LinkType>, LinkType : LinkTypeIdentity>(
        private val serviceProviderManager: JiraGanttServiceProviderManager,
        private val i18nProvider: I18nProvider,
        private val idFactory: GanttIdFactory,
        private val linkManager: IssueLinkManager,
        private val eventBridge: IssueEventBridge,
        private val ganttManager: GanttManager,
        protected val aoDependencyStorage: InternalDependencyStorage,
        private val itemTracker: ItemTracker
) : AttributeChangeHandler<Direct, DependencyChange<LinkType>, AppliedEffectBatch> {

    /**
     * The returned success carries the reverse change, which the caller can apply later to undo
     * this one.
     */
    override suspend fun handle(change: Direct, context: AttributeChangeContext<AppliedEffectBatch>): Result<DependencyChange<LinkType>> {
        val updater = updater(context.ganttId)
        // A valid result gives null from takeUnless and skips the block; an invalid one returns
        // early, so postProcessChange and reverseChange run only after the link change succeeded.
        operation(updater, change.dependency)
                .takeUnless { it.isValid }
                ?.let {
                    // Missing error type or errors fall back to DEFAULT and an empty message
                    // array.
                    return Result.fail(it.errorType ?: Result.ErrorType.DEFAULT, *(it.errors ?: emptyArray()))
                }

        postProcessChange(change, context)
        return Result.success(reverseChange(change.dependency))
    }

    /**
     * Builds the change that restores the state before dependency was applied.
     */
    protected abstract suspend fun reverseChange(dependency: ResolvedDependency<LinkType>) : DependencyChange<LinkType>

    protected abstract fun updater(ganttId: Long) : LinkUpdater<LinkType>

    /**
     * Runs after a successful operation, with the same change and context.
     */
    protected abstract suspend fun postProcessChange(change: Direct, context: AttributeChangeContext<AppliedEffectBatch>)

    /**
     * The updater method to run, such as adding or removing a link, referenced as a suspend
     * function taking the updater and the dependency.
     */
    abstract val operation: KSuspendFunction2<LinkUpdater<LinkType>, ResolvedDependency<out LinkType>, Result<GanttChange>>

    /**
     * Configures the Jira link updater from the gantt's service provider config and the current
     * user's i18n.
     */
    fun jiraUpdater(ganttId: Long): LinkUpdater<LinkTypeIdentity.JiraLinkType> {
        val serviceProvider = serviceProviderManager.getServiceProvider(ganttId)
        val i18n = i18nProvider.forCurrentUser()
        val linkConfigHelper = LinkConfigHelper(serviceProvider.config, idFactory)
        return IssueLinkUpdaterFactory(i18n, linkConfigHelper, linkManager, eventBridge).create()
    }

    fun internalUpdater(ganttId: Long): LinkUpdater<LinkTypeIdentity.InternalLinkType> {
        val gantt = ganttManager.getGantt(ganttId)
        val i18n = i18nProvider.forCurrentUser()
        val serviceProvider = serviceProviderManager.getServiceProvider(ganttId)
        val itemIdResolver = serviceProvider.itemIdResolver
        val linkConfigHelper = LinkConfigHelper(serviceProvider.config, idFactory)
        // itemTracker::recordChange is handed to the factory as a callback for recording changes
        // to items.
        return InternalLinkUpdaterFactory(gantt.get(), i18n, linkConfigHelper, aoDependencyStorage, itemIdResolver, itemTracker::recordChange).create()
    }

}
