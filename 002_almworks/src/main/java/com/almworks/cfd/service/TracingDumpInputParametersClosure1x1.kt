/*
 * Acts as a function of a CalculationTracer that logs the four attribute specs from the request's
 * config, one labelled line per spec.
 */
package com.almworks.cfd.service

import com.almworks.cfd.rest.data.RestSimulationParameters
import com.almworks.cfd.util.CalculationTracer

internal class TracingDumpInputParametersClosure1x1(private val request: RestSimulationParameters) : (CalculationTracer) -> Unit {
    override fun invoke(tracer: CalculationTracer) {
        // Each spec is read through a null-safe call, so a request without config logs "null"
        // after every label instead of throwing.
        tracer.log("team ${request.config?.teamAttributeSpec}")
        tracer.log("whenAppeared ${request.config?.whenAppearedAttributeSpec}")
        tracer.log("whenWorkStarted ${request.config?.whenWorkStartedAttributeSpec}")
        tracer.log("whenWhenCompleted ${request.config?.whenCompletedAttributeSpec}")
    }
}
