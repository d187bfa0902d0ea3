/*
 * Tracer callback that dumps a collection of stories through dumpTeamStories under the heading
 * "Stories from Groomed Epics".
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal object AverageScopeModelGetStoriesGroomedStoriesClosure : (Collection<Story>, CalculationTracer) -> Unit {
    override fun invoke(v: Collection<Story>, t: CalculationTracer) {
        dumpTeamStories("Stories from Groomed Epics", v, t)
    }
}
