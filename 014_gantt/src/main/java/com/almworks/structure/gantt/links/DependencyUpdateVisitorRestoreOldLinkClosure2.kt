/*
 * Adapts a LinkUpdater into a suspend function that recreates the link for a given resolved
 * dependency by passing it to createLink.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

internal class DependencyUpdateVisitorRestoreOldLinkClosure2<LinkType : LinkTypeIdentity>(
    private val updater: LinkUpdater<LinkType>
) : suspend (ResolvedDependency<LinkType>) -> Result<GanttChange> {
    override suspend fun invoke(dependency: ResolvedDependency<LinkType>): Result<GanttChange> = updater.createLink(dependency)
}
