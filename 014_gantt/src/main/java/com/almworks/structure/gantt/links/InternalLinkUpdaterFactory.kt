/*
 * Builds a LinkUpdater for internal link types and backs it with the gantt's dependency storage.
 * The factory holds the gantt, storage, id resolver and a change-recording callback, and create()
 * captures them in the lambdas passed to LinkUpdater, which decides when each one runs. The create
 * and delete lambdas write rows keyed by gantt id, source and target gantt ids and link type. The
 * follow-up lambdas pass both endpoints to recordChange.
 */
package com.almworks.structure.gantt.links

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import org.slf4j.Logger

class InternalLinkUpdaterFactory(
    internal val gantt: IGantt,
    internal val i18n: I18n,
    private val configHelper: LinkConfigHelper,
    internal val dependencyStorage: InternalDependencyStorage,
    private val idResolver: GanttItemIdResolver,
    private val recordChange: (ItemIdentity) -> Unit
) {
    internal val logger: Logger = createLogger(this)

    fun create(): LinkUpdater<LinkTypeIdentity.InternalLinkType> {
        return LinkUpdater(
            i18n,
            configHelper,
            { component, lagTime ->
                val (source, target, typeId) = component
                // Issue-to-issue components only update the lag on an existing row. Other
                // components get a new row with a null mask, unlike the lag-only row that
                // setIssueToIssueDependencyLagTime creates.
                if (component.issueToIssue) {
                    setIssueToIssueDependencyLagTime(component, lagTime)
                } else {
                    dependencyStorage.create(
                        gantt.id,
                        source.ganttId,
                        target.ganttId,
                        typeId.type,
                        lagTime,
                        null
                    )
                }
            },
            InternalLinkUpdaterFactoryCreateClosure2(this),
            { (source, target), _ ->
                recordChange(idResolver.fromGanttItem(source.ganttId))
                // Both endpoints are turned from gantt ids into item identities and recorded,
                // because a link change affects both bars.
                recordChange(idResolver.fromGanttItem(target.ganttId))
                null
            },
            { component ->
                val (source, target, typeId) = component
                // The row is removed by the same four keys used to create it, so the lag plays no
                // part.
                dependencyStorage.delete(
                      gantt.id,
                      source.ganttId,
                      target.ganttId,
                      typeId.type
                )
            },
            InternalLinkUpdaterFactoryCreateClosure5(),
            { (source, target), _ ->
                recordChange(idResolver.fromGanttItem(source.ganttId))
                recordChange(idResolver.fromGanttItem(target.ganttId))
                null
            },
            InternalLinkUpdaterFactoryCreateClosure7(this),
            { (source, target) ->
                recordChange(idResolver.fromGanttItem(source.ganttId))
                recordChange(idResolver.fromGanttItem(target.ganttId))
            }
        )
    }

    /**
     * Tries to update the lag on an existing row first. If setLag reports that no row changed, it
     * stores a new row masked to the lag only. If no row changed and the lag is null, nothing is
     * stored. Every path returns success with a null payload.
     */
    internal suspend fun setIssueToIssueDependencyLagTime(component: DirectedLinkComponent<LinkTypeIdentity.InternalLinkType>, lagTime: Long?) : Result<GanttChange> {
        val (source, target, linkType) = component
        val success = dependencyStorage.setLag(
            gantt.id,
            source.ganttId,
            target.ganttId,
            linkType.type,
            lagTime
        )
        // Nothing was updated: store the lag as a new dependency masked to the lag time only
        if (!success && lagTime != null) {
            dependencyStorage.create(
                gantt.id,
                source.ganttId,
                target.ganttId,
                linkType.type,
                lagTime,
                BarDependencyMask.LAG_TIME.code
            )
        }

        return Result.success(null)
    }
}
