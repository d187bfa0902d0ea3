package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
data class SuspendedChainElement(private val applier: suspend () -> Result<GanttChange>, private val reverser: suspend () -> Result<GanttChange>) :
    ChainElement<GanttChange> {

    override suspend fun apply() = applier.invoke()

    override suspend fun reverse() = reverser.invoke()
}
