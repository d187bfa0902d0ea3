/*
 * Acts as a function of a CalculationTracer that passes the stories to dumpStories when called.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal class TracingDumpTeamStoriesClosure2x1x1(private val stories: Collection<Story>) : (CalculationTracer) -> Unit {
    override fun invoke(tracer: CalculationTracer) {
        dumpStories(stories, tracer)
    }
}
