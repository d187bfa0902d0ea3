package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

/**
 * Wraps createLink as a reusable operation, used to put back the old link after a failed
 * replacement.
 */
internal class DependencyUpdateVisitorRestoreOldLinkClosure2(
    private val updater: LinkUpdater
) : suspend (ResolvedDependency) -> Result<GanttChange> {
    override suspend fun invoke(dependency: ResolvedDependency): Result<GanttChange> = updater.createLink(dependency)
}
