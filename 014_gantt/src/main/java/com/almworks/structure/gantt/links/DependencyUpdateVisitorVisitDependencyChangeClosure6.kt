/*
 * Replaces a dependency link. It creates the link for the new value through the visitor, and if
 * that fails it tries to restore the old link.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.orElse

internal class DependencyUpdateVisitorVisitDependencyChangeClosure6<LinkType : LinkTypeIdentity>(
    private val visitor: DependencyUpdateVisitor<LinkType>,
    private val newValue: BarDependency,
    private val oldValue: BarDependency
) : suspend (GanttChange) -> Result<GanttChange> {
    override suspend fun invoke(change: GanttChange): Result<GanttChange> {
        // Any exception from the creation is logged and turned into a failed Result carrying its
        // message, so it reaches the orElse fallback.
        val createResult = try {
            visitor.processLinkOperation(newValue, visitor.linkUpdater::createLink)
        } catch (e: Exception) {
            visitor.logger.error("Error during a link creation", e)
            Result.fail(e.message)
        }
        return createResult.orElse {
            // Attempt to restore old link back, then report the creation result
            visitor.restoreOldLink(oldValue).flatMap { createResult }
        }
    }
}
