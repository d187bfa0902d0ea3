/*
 * Adapts a LinkUpdater into a suspend function that applies a resolved dependency's lag through
 * setLag and returns that call's Result.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

internal class DependencyUpdateVisitorVisitDependencyChangeClosure4<LinkType : LinkTypeIdentity>(
    private val updater: LinkUpdater<LinkType>
) : suspend (ResolvedDependency<LinkType>) -> Result<GanttChange> {
    override suspend fun invoke(dependency: ResolvedDependency<LinkType>): Result<GanttChange> = updater.setLag(dependency)
}
