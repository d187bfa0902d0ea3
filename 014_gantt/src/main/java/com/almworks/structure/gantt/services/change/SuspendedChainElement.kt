/*
 * Wraps two suspending lambdas as a chain element: apply runs the forward action and reverse runs
 * the rollback, each returning its Result unchanged.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
data class SuspendedChainElement(private val forward: suspend () -> Result<GanttChange>, private val rollback: suspend () -> Result<GanttChange>) :
    ChainElement<GanttChange> {

    override suspend fun apply() = forward.invoke()

    override suspend fun reverse() = rollback.invoke()
}
