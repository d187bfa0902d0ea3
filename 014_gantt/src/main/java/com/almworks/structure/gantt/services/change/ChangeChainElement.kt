/*
 * Wraps a GanttChange and a visitor so that ChainedApplier can run the change as one step.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
class ChangeChainElement(private val visitor: GanttChangeVisitor<Result<GanttChange>>, private val change: GanttChange) :
    ChainElement<GanttChange> {
    override suspend fun apply(): Result<GanttChange?>? = change.accept(visitor)

    /**
     * Undoing works by sending the inverse change through the same visitor.
     */
    override suspend fun reverse(): Result<GanttChange?>? = change.inverse().accept(visitor)
}
