/*
 * Turns one resolved dependency into link operations and runs them through suspend lambdas passed
 * to the constructor. Each public method first builds a list of directed components with
 * directLinkComponents. createLink and removeLink then let a pre-hook answer for the whole batch
 * before handling the components one by one. They stop at the first exception or the first invalid
 * post-hook result. External dependency types expand to one component per link type, with the ends
 * swapped for backward-directed types, while internal types yield exactly one component. setLag
 * chains the per-component lag updates through Result.then instead of looping.
 */
package com.almworks.structure.gantt.links

import kotlin.Pair
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.util.then
import com.atlassian.annotations.PublicApi

// Backward links swap the two ends.
private inline fun <T> getDirected(source: T, destination: T, direction: LinkDirection): Pair<T, T> =
    if (direction == LinkDirection.BACKWARD) destination to source else source to destination

/**
 * This class is responsible for translating preprocessed [ResolvedDependency] objects
 * to the operations of linking and unlinking issues. They are performed with the help of specified lambdas.
 *
 * It also takes care about link directions configured for each link type.
 *
 * So, each [ResolvedDependency] is translated to [DirectedLinkComponent] instances,
 * which are facilitating some link operation.
 */
@PublicApi
class LinkUpdater<LinkType : LinkTypeIdentity>(private val i18n: I18n,
                                               private val configHelper: LinkConfigHelper,
                                               private val create: suspend (DirectedLinkComponent<LinkType>, Long?) -> Unit,
                                               private val preCreateAll: suspend (List<DirectedLinkComponent<LinkType>>, ResolvedDependency<out LinkType>) -> Result<GanttChange>?,
                                               private val postCreate: suspend (DirectedLinkComponent<LinkType>, ResolvedDependency<out LinkType>) -> Result<GanttChange>?,
                                               private val remove: suspend (DirectedLinkComponent<LinkType>) -> Unit,
                                               private val preRemoveAll: suspend (List<DirectedLinkComponent<LinkType>>, ResolvedDependency<out LinkType>) -> Result<GanttChange>?,
                                               private val postRemove: suspend (DirectedLinkComponent<LinkType>, ResolvedDependency<out LinkType>) -> Result<GanttChange>?,
                                               internal val setLagTime: suspend (DirectedLinkComponent<LinkType>, Long?) -> Result<GanttChange>,
                                               internal val postSetLagTime: suspend (DirectedLinkComponent<LinkType>) -> Unit) {
  private val log by logger()

  /**
   * Before any lambda runs, createLink rejects self-links. For external types it also rejects an
   * empty link-type list or a failed configuration check. Each rejection is returned as an
   * UPDATE_FAILURE result rather than thrown.
   */
  suspend fun createLink(dependency: ResolvedDependency<out LinkType>): Result<GanttChange> {
    val (source, target, type, lag) = dependency
    if (source == target) {
      log.debug(LinkUpdaterCreateLinkClosure2(source, target, type, lag))
      return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.create.link-to-self.exception"))
    }
    // Link types whose direction cannot be found are dropped with a warning. If every type is
    // dropped, the list is empty, nothing is created, and success is returned unless preCreateAll
    // returns a result.
    val linkComponents = directLinkComponents(dependency)
    if (type is DependencyTypeInfo.External) {
      if (type.linkTypes.isEmpty()) {
        log.debug(LinkUpdaterCreateLinkClosure3(source, target))
        return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.create.no-links-specified", source, target))
      }
      // The configuration is checked against the source row only, not the target row.
      if (!configHelper.checkLinkConfiguration(type, source.rowId)) {
        log.debug(LinkUpdaterCreateLinkClosure4(source, target))
        return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.create.not-configured", source, target))
      }
    }
    // Any non-null pre-hook result, success or failure, is returned at once and no link is
    // created.
    preCreateAll(linkComponents, dependency)?.apply { return this }
    // Links are created in list order. Links made before a later exception or an invalid post-hook
    // result stay in place, because nothing here undoes them.
    for (component in linkComponents) {
      try {
        log.info("Creating a link {} -> {}", component.source, component.target)
        // The same dependency lag is passed with every component.
        create(component, lag)
      } catch (e: Exception) {
        log.info("Exception creating link ${component.source} -> ${component.target}", e)
        return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.create.exception", e.message))
      }
      // A valid post-hook result is dropped and the loop goes on; only an invalid one ends the
      // call.
      postCreate(component, dependency)?.apply {
        if (!isValid) return this
      }
    }
    return Result.success()
  }

  /**
   * removeLink mirrors createLink but runs no self-link or configuration checks. It can still lose
   * components whose direction cannot be found.
   */
  suspend fun removeLink(dependency: ResolvedDependency<out LinkType>): Result<GanttChange> {
    val linkComponents = directLinkComponents(dependency)
    // As in createLink, any non-null pre-hook result ends the call before anything is removed.
    preRemoveAll(linkComponents, dependency)?.apply { return this }
    for (component in linkComponents) {
      try {
        log.info("Removing a link {} -> {}", component.source, component.target)
        remove(component)
      } catch (e: Exception) {
        log.info("Exception removing link", e)
        return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.remove.exception", e.message))
      }
      postRemove(component, dependency)?.apply {
        if (!isValid) return this
      }
    }
    return Result.success()
  }

  // components are processed from last to first, chaining results
  suspend fun setLag(dependency: ResolvedDependency<out LinkType>): Result<GanttChange> =
    directLinkComponents(dependency)
      .foldRight(Result.success<GanttChange>()) { component, acc ->
        acc.then(LinkUpdaterSetLagInlinedFoldRightLambda1(component, this, dependency))
      }

  /**
   * The direction of each external link type is looked up by the source row and that link type's
   * id. For example, a BACKWARD type on dependency A → B yields component B → A, so the lambdas
   * receive the stored orientation. A forward type keeps A → B. An internal type always gives one
   * component in the dependency's own order.
   */
  private fun directLinkComponents(dependency: ResolvedDependency<out LinkType>): List<DirectedLinkComponent<LinkType>> =
    when (val type = dependency.type) {
      is DependencyTypeInfo.External ->
        type.linkTypes.mapNotNull { link ->
          val direction = configHelper.getLinkDirection(dependency.source.rowId, link.linkTypeId)
          if (direction == null) {
            log.warn("Cannot find out link direction for {} row#{}", link.linkTypeId, dependency.source.rowId)
            null
          } else {
            val (source, target) = getDirected(dependency.source, dependency.target, direction)
            DirectedLinkComponent(source, target, link as LinkType)
          }
        }
      is DependencyTypeInfo.Internal -> listOf(
        DirectedLinkComponent(dependency.source, dependency.target, type.asLinkTypeIdentity() as LinkType
        )
      )
    }
}
