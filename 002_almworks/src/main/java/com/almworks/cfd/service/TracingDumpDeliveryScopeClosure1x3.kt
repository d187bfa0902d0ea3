/*
 * Acts as a function of a CalculationTracer: when called, it hands the delivery scope's done epics
 * and the story map, keyed by item identity, to dumpEpics.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer
import com.almworks.jira.structure.api.item.ItemIdentity

internal class TracingDumpDeliveryScopeClosure1x3(private val deliveryScope: DeliveryScope, private val stories: Map<ItemIdentity, List<Story>>) : (CalculationTracer) -> Unit {
    override fun invoke(tracer: CalculationTracer) {
        dumpEpics(tracer, deliveryScope.doneEpics, stories)
    }
}
