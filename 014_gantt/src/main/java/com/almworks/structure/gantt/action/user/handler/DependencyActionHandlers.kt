/*
 * Shared steps for dependency actions: resolveDependency turns two rows into link ends and decides
 * whether the link is kept as Jira issue links or as an internal gantt link, and convert sends
 * that resolved value to one of two change builders by its kind. checkLagTime rejects a bad custom
 * lag time before any of this runs. The create handler calls checkLagTime first, then
 * resolveDependency, then convert.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.action.data.DependencyChange
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.links.DependencyTypeInfo
import com.almworks.structure.gantt.links.LagTimeResolver
import com.almworks.structure.gantt.links.LinkConfigHelper
import com.almworks.structure.gantt.links.LinkEnd
import com.almworks.structure.gantt.links.LinkTypeIdentity
import com.almworks.structure.gantt.links.ResolvedDependency
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import org.slf4j.Logger

internal fun resolveDependency(
  idResolver: GanttItemIdResolver,
  linkTypeIds: Set<ItemIdentity>,
  configHelper: LinkConfigHelper,
  sourceRow: Long,
  targetRow: Long,
  type: BarDependency.Type,
  alignedLagTime: Long?
) : ResolvedDependency<out LinkTypeIdentity> {
  // Each end keeps its row, the item identity derived from its gantt item, and the gantt item
  // itself.
  val source = idResolver.toGanttItem(sourceRow).let { LinkEnd(sourceRow, idResolver.fromGanttItem(it), it) }
  val target = idResolver.toGanttItem(targetRow).let { LinkEnd(targetRow, idResolver.fromGanttItem(it), it) }
  // Both ends must be issues for External; if either end is any other item, the dependency is
  // Internal.
  return if (CoreIdentities.isIssue(source.itemId) && CoreIdentities.isIssue(target.itemId)) {
    val linkTypes = hashSetOf<LinkTypeIdentity.JiraLinkType>()
    // Link types with no direction for the source row are skipped, so the set may end up empty
    // while the result is still External.
    linkTypeIds.forEach { linkTypeIdentity ->
      configHelper.getLinkDirection(sourceRow, linkTypeIdentity)?.let {
        linkTypes.add(LinkTypeIdentity.JiraLinkType(type, linkTypeIdentity, it))
      }
    }
    ResolvedDependency(source, target, DependencyTypeInfo.External(type, linkTypes), alignedLagTime)
  } else {
    ResolvedDependency(source, target, DependencyTypeInfo.Internal(type), alignedLagTime)
  }
}

internal fun convert(
  resolved: ResolvedDependency<out LinkTypeIdentity>,
  external: (ResolvedDependency<LinkTypeIdentity.JiraLinkType>) -> DependencyChange<*>,
  internal: (ResolvedDependency<LinkTypeIdentity.InternalLinkType>) -> DependencyChange<*>
): DependencyChange<*> {
  // The casts are unchecked because of erasure; they hold only while the type field matches the
  // generic parameter, as resolveDependency builds them.
  @Suppress("UNCHECKED_CAST")
  return when (resolved.type) {
    is DependencyTypeInfo.External -> external(resolved as ResolvedDependency<LinkTypeIdentity.JiraLinkType>)
    is DependencyTypeInfo.Internal -> internal(resolved as ResolvedDependency<LinkTypeIdentity.InternalLinkType>)
  }
}

internal fun checkLagTime(
  isDefaultLagTime: Boolean,
  lagTime: Long,
  logger: Logger,
  context: UserActionContext<*, *>
) : Result<SequenceUpdate>? {
  // A default lag time skips validation entirely, whatever value lagTime holds.
  if (!isDefaultLagTime && !LagTimeResolver.isValidLagTime(lagTime)) {
    logger.debug {
      "Lag time validation failure: ganttId: ${context.ganttId}, lag time: $lagTime"
    }
    // The message argument is only shown to the user. The actual bound is decided by
    // LagTimeResolver.isValidLagTime.
    return Result.fail(Result.ErrorType.UPDATE_FAILURE, context.i18n.getText("s.gantt.dependency.lag.too-big", LagTimeResolver.MAX_LAG_TIME_HOURS))
  }
  // Null means the lag time passed, and the caller goes on; a non-null Result is the failure to
  // return as it is.
  return null
}
