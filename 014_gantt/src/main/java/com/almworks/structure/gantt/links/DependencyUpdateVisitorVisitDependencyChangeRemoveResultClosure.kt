/*
 * Adapts a LinkUpdater into a suspend function that removes the link for a resolved dependency
 * through removeLink and returns its Result.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

internal class DependencyUpdateVisitorVisitDependencyChangeRemoveResultClosure<LinkType : LinkTypeIdentity>(
    private val updater: LinkUpdater<LinkType>
) : suspend (ResolvedDependency<LinkType>) -> Result<GanttChange> {
    override suspend fun invoke(dependency: ResolvedDependency<LinkType>): Result<GanttChange> = updater.removeLink(dependency)
}
