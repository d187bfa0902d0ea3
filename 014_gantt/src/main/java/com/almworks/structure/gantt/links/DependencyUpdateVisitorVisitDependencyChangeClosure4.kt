package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

/**
 * Applies only the lag change through the updater, leaving the link itself as it is; returns its
 * Result unchanged.
 */
internal class DependencyUpdateVisitorVisitDependencyChangeClosure4(
    private val updater: LinkUpdater
) : suspend (ResolvedDependency) -> Result<GanttChange> {
    override suspend fun invoke(dependency: ResolvedDependency): Result<GanttChange> = updater.setLag(dependency)
}
