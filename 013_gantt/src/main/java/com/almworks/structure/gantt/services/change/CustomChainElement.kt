/*
 * Adapts two suppliers into a chain element: apply calls the applier and reverse calls the
 * reverser, each anew on every call.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import java.util.function.Supplier

class CustomChainElement(
    private val applier: Supplier<Result<GanttChange>>,
    private val reverser: Supplier<Result<GanttChange>>
) : ChainElement<GanttChange> {

    override fun apply(): Result<GanttChange>? = applier.get()
    override fun reverse(): Result<GanttChange>? = reverser.get()
}
