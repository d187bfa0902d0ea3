package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.util.then

/**
 * Fold step that sets the dependency's lag on the component and, when that succeeds, runs the
 * post-lag step before returning the new change.
 */
internal class LinkUpdaterSetLagInlinedFoldRightLambda1<LinkType : LinkTypeIdentity>(
    private val component: DirectedLinkComponent<LinkType>,
    private val updater: LinkUpdater<LinkType>,
    private val dependency: ResolvedDependency<*>
) : suspend (GanttChange) -> Result<GanttChange> {
    // The incoming change is not used; the lag is set anew and its change is passed on.
    override suspend fun invoke(change: GanttChange): Result<GanttChange> =
        updater.setLagTime(component, dependency.lagTime).then {
            // Runs only on success; a failed lag update skips this step and its result is returned
            // as is.
            updater.postSetLagTime(component)
            Result.success(it)
        }
}
