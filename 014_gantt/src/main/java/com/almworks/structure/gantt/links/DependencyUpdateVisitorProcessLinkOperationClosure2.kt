/*
 * Binds one resolved dependency to a suspend link operation, so the operation can run later as a
 * suspend function that takes Unit.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

internal class DependencyUpdateVisitorProcessLinkOperationClosure2<LinkType : LinkTypeIdentity>(
    private val operation: suspend (ResolvedDependency<LinkType>) -> Result<GanttChange>,
    private val resolved: ResolvedDependency<LinkType>
) : suspend (Unit) -> Result<GanttChange> {
    /**
     * The Unit argument is ignored; the caller gets back the operation's own Result for the bound
     * dependency.
     */
    override suspend fun invoke(unit: Unit): Result<GanttChange> = operation.invoke(resolved)
}
