/*
 * Adapts a LinkUpdater into a suspend function that creates the link for a resolved dependency
 * through createLink and returns its Result.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

internal class DependencyUpdateVisitorVisitDependencyChangeClosure5<LinkType : LinkTypeIdentity>(
    private val updater: LinkUpdater<LinkType>
) : suspend (ResolvedDependency<LinkType>) -> Result<GanttChange> {
    override suspend fun invoke(dependency: ResolvedDependency<LinkType>): Result<GanttChange> = updater.createLink(dependency)
}
