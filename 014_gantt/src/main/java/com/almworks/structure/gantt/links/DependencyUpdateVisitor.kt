/*
 * Applies one dependency change on a Gantt chart to stored links. visitDependencyChange checks the
 * request and picks a path, and every path goes through processLinkOperation. That method resolves
 * both rows to Gantt items and item ids and builds a ResolvedDependency with the link types from
 * resolveType and the lag time. It skips the dependency when filter rejects it and otherwise runs
 * the linkable check before the given operation. The two factories fix resolveType and filter, one
 * for Jira issue links and one for internal links.
 */
package com.almworks.structure.gantt.links

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.AbstractGanttChangeVisitor
import com.almworks.structure.gantt.services.change.BarDependencyChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.util.then
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.annotations.PublicApi

/**
 * Handles [BarDependencyChange].
 *
 * Implements logic for handling different types of changes: remove, insert, update (remove plus insert)
 * and change of lag time only.
 *
 * A change that keeps the same rows, type, error and link types and differs only in lag time
 * is processed as a single operation instead of remove plus insert.
 */
@PublicApi
class DependencyUpdateVisitor<LinkType: LinkTypeIdentity>(
    private val gantt: IGantt,
    private val idResolver: GanttItemIdResolver,
    private val i18n: I18n,
    private val linkableHelper: LinkableHelper,
    internal val linkUpdater: LinkUpdater<LinkType>,
    private val resolveType: (BarDependency) -> DependencyTypeInfo<LinkType>,
    private val filter: (ResolvedDependency<LinkType>) -> Boolean
) : AbstractGanttChangeVisitor() {

    @PublicApi
    companion object {

        /**
         * Builds a visitor for Jira issue links. A link type id of a dependency becomes a
         * JiraLinkType only when configHelper returns a direction for it on the source row, so ids
         * without a direction are dropped. Only dependencies marked issueToIssue pass the filter.
         */
        @JvmStatic
        fun forJiraIssues(
            gantt: IGantt,
            i18n: I18n,
            configHelper: LinkConfigHelper,
            idResolver: GanttItemIdResolver,
            linkableHelper: LinkableHelper,
            linkUpdater: LinkUpdater<LinkTypeIdentity.JiraLinkType>,
        ): DependencyUpdateVisitor<LinkTypeIdentity.JiraLinkType> {
            val resolveType = { d: BarDependency ->
                DependencyTypeInfo.External(
                    d.type,
                    d.linkTypeIds.mapNotNullTo(HashSet()) { linkTypeId ->
                        configHelper.getLinkDirection(d.sourceRow, linkTypeId)?.let {
                            LinkTypeIdentity.JiraLinkType(d.type, linkTypeId, it)
                        }
                    }
                )
            }
            val filter = { d: ResolvedDependency<LinkTypeIdentity.JiraLinkType> ->
                d.issueToIssue
            }

            return DependencyUpdateVisitor(
                gantt,
                idResolver,
                i18n,
                linkableHelper,
                linkUpdater,
                resolveType,
                filter
            )
        }

        /**
         * Builds a visitor for internal links, where the link type comes from the dependency's own
         * type alone and the filter accepts every dependency.
         */
        @JvmStatic
        fun forInternal(
            gantt: IGantt,
            idResolver: GanttItemIdResolver,
            i18n: I18n,
            linkableHelper: LinkableHelper,
            linkUpdater: LinkUpdater<LinkTypeIdentity.InternalLinkType>,
        ): DependencyUpdateVisitor<LinkTypeIdentity.InternalLinkType> {
            return DependencyUpdateVisitor(
                gantt,
                idResolver,
                i18n,
                linkableHelper,
                linkUpdater,
                { d -> DependencyTypeInfo.Internal(d.type) },
                { true }
            )
        }
    }

    internal val logger by logger()

    /**
     * Rejects a change that has neither value before any link is touched. A lag limit failure on
     * the new value is also rejected here.
     */
    override suspend fun visitDependencyChange(
        change: BarDependencyChange
    ): Result<GanttChange> {
        val oldValue = change.oldValue
        val newValue = change.newValue

        if (oldValue == null && newValue == null) {
            logger.debug(DependencyUpdateVisitorVisitDependencyChangeClosure2(change))
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.empty-request"))
        }

        if (newValue != null) {
            // The lag limit is checked only when the new value does not use the default lag time.
            if (!newValue.isDefaultLagTime && !LagTimeResolver.isValidLagTime(newValue.lagTime)) {
                logger.debug(DependencyUpdateVisitorVisitDependencyChangeClosure3(newValue))
                /** @gs.i18n.error */
                return Result.fail(
                    Result.ErrorType.UPDATE_FAILURE,
                    i18n.getText("s.gantt.dependency.lag.too-big", LagTimeResolver.MAX_LAG_TIME_HOURS)
                )
            }
        }

        // A lag-time-only request needs both values, so newValue is non-null here. On the next
        // branch, oldValue being null together with the empty case rejected above also means
        // newValue is non-null.
        if (isChangeLagTimeRequest(change)) {
            assert(newValue != null)
            return processLinkOperation(newValue!!, DependencyUpdateVisitorVisitDependencyChangeClosure4(linkUpdater))
        } else if (oldValue == null) {
            return processLinkOperation(newValue!!, DependencyUpdateVisitorVisitDependencyChangeClosure5(linkUpdater))
        } else {
            // Otherwise the old dependency is processed first. A pure removal returns that result,
            // and a replacement chains a step holding this visitor, the new value and the old
            // value onto it with then.
            val removeResult = processLinkOperation(oldValue, DependencyUpdateVisitorVisitDependencyChangeRemoveResultClosure(linkUpdater))
            if (newValue == null) {
                return removeResult
            } else {
                return removeResult then DependencyUpdateVisitorVisitDependencyChangeClosure6(this, newValue, oldValue)
            }
        }
    }

    /**
     * Logs the old dependency at info level, then sends it through processLinkOperation again with
     * an operation built over linkUpdater.
     */
    internal suspend fun restoreOldLink(
        oldValue: BarDependency
    ): Result<GanttChange> {
        logger.info("Failed to replace links. The last links will be restored: {}", oldValue)
        return processLinkOperation(oldValue, DependencyUpdateVisitorRestoreOldLinkClosure2(linkUpdater))
    }

    /**
     * The operation runs only when filter accepts the resolved dependency, and it is chained with
     * then after the result of checkDependency for the two rows in this gantt's structure. A
     * filtered-out dependency returns a success with no change and skips that check, so callers
     * treat it as done.
     */
    internal suspend fun processLinkOperation(
        originalDependency: BarDependency,
        operation: suspend (ResolvedDependency<LinkType>) -> Result<GanttChange>
    ): Result<GanttChange> {
        val sourceGanttItem = idResolver.toGanttItem(originalDependency.sourceRow)
        val targetGanttItem = idResolver.toGanttItem(originalDependency.targetRow)
        val resolvedDependency = ResolvedDependency(
            LinkEnd(
                originalDependency.sourceRow,
                idResolver.fromGanttItem(sourceGanttItem),
                sourceGanttItem
            ),
            LinkEnd(
                originalDependency.targetRow,
                idResolver.fromGanttItem(targetGanttItem),
                targetGanttItem
            ),
            resolveType(originalDependency),
            if (originalDependency.isDefaultLagTime) {
                // A default lag time is passed on as null rather than the value held in lagTime.
                null
            } else {
                originalDependency.lagTime
            }
        )
        if (!filter(resolvedDependency)) {
            // ignore
            return Result.success(null)
        } else {
            val checkResult = linkableHelper.checkDependency(
                gantt.structureId,
                originalDependency.sourceRow,
                originalDependency.targetRow
            )
            return checkResult then DependencyUpdateVisitorProcessLinkOperationClosure2(operation, resolvedDependency)
        }

    }

    /**
     * True only when both values exist, the rows, type, error and link type ids all match, and
     * isLagTimeDifferent reports a difference. For example, the same rows, type, error and link
     * ids with lag 8 changed to 16 take the single-operation path. Changing the target row as well
     * sends the change to remove plus insert.
     */
    private fun isChangeLagTimeRequest(change: BarDependencyChange): Boolean {
        val oldValue = change.oldValue
        val newValue = change.newValue
        return oldValue != null && newValue != null
                && oldValue.sourceRow == newValue.sourceRow && oldValue.targetRow == newValue.targetRow
                && oldValue.type == newValue.type && oldValue.error == newValue.error && oldValue.linkTypeIds == newValue.linkTypeIds
                && change.isLagTimeDifferent()
    }
}
