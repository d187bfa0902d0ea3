/*
 * Removes a dependency that is backed by a Jira issue link by plugging removal-specific hooks into
 * the shared dependency change handler. The link is removed through the LinkUpdater that
 * jiraUpdater returns. The inverse change is a Create for the same dependency. postProcessChange
 * nulls any lag stored internally for that dependency.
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
import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType
import com.almworks.structure.gantt.links.LinkUpdater
import com.almworks.structure.gantt.links.ResolvedDependency
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.issue.link.IssueLinkManager
import kotlin.reflect.KClass

class JiraRemoveDependencyChangeHandler(serviceProviderManager: JiraGanttServiceProviderManager,
                                        i18nProvider: I18nProvider,
                                        idFactory: GanttIdFactory,
                                        linkManager: IssueLinkManager,
                                        eventBridge: IssueEventBridge,
                                        ganttManager: GanttManager,
                                        aoDependencyStorage: InternalDependencyStorage,
                                        itemTracker: ItemTracker) :
    AbstractDependencyChangeHandler<JiraDependencyChange.Remove, JiraLinkType>(serviceProviderManager, i18nProvider, idFactory, linkManager, eventBridge, ganttManager, aoDependencyStorage, itemTracker) {
  override val changeType: KClass<JiraDependencyChange.Remove> = JiraDependencyChange.Remove::class
  /**
   * This is an unbound member reference, so it takes the LinkUpdater as its first argument,
   * followed by removeLink's own parameters.
   */
  override val operation = LinkUpdater<JiraLinkType>::removeLink

  override fun updater(ganttId: Long) = jiraUpdater(ganttId)

  /**
   * The inverse of a removal is a Create carrying the same resolved dependency, including its type
   * and lag.
   */
  override suspend fun reverseChange(dependency: ResolvedDependency<JiraLinkType>) = JiraDependencyChange.Create(dependency)

  override suspend fun postProcessChange(change: JiraDependencyChange.Remove, context: AttributeChangeContext<AppliedEffectBatch>) {
    // Destructuring relies on the dependency's component functions in order: source, target, type
    // info, lag.
    val (source, target, dependencyTypeInfo, lag) = change.dependency
    // Storage is touched only when a lag was set. It is then written as null under the same gantt
    // id, endpoint gantt ids and dependency type.
    if (lag != null) {
      aoDependencyStorage.setLag(context.ganttId, source.ganttId, target.ganttId, dependencyTypeInfo.type, null)
    }
  }
}
