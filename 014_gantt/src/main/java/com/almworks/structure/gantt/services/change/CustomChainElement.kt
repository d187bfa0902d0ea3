package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi
import java.util.function.Supplier

/**
 * A build-in helper to create a [ChainElement] from two suppliers:
 * one that applies a change and one that reverses it.
 */
@PublicApi
class CustomChainElement(
    private val applier: Supplier<Result<GanttChange>>,
    private val reverser: Supplier<Result<GanttChange>>,
) : ChainElement<GanttChange> {

    /**
     * The supplier runs on each call and its result is not cached, so calling apply twice runs the
     * applier twice.
     */
    override suspend fun apply(): Result<GanttChange> =
        applier.get()

    /**
     * Reversal only calls the reverser supplier; nothing here checks that apply ran first.
     */
    override suspend fun reverse(): Result<GanttChange> =
        reverser.get()

}
