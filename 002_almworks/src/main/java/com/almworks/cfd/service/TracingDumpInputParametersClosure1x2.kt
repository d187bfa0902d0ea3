/*
 * Acts as a function of a CalculationTracer that logs the request config's estimation and scope
 * issue types, one labelled line each.
 */
package com.almworks.cfd.service

import com.almworks.cfd.rest.data.RestSimulationParameters
import com.almworks.cfd.util.CalculationTracer

internal class TracingDumpInputParametersClosure1x2(private val request: RestSimulationParameters) : (CalculationTracer) -> Unit {
    override fun invoke(tracer: CalculationTracer) {
        // A missing config gives "null" after the label rather than an exception.
        tracer.log("estimation issue types ${request.config?.estimationIssueTypes}")
        tracer.log("scope issue types ${request.config?.scopeIssueTypes}")
    }
}
