/*
 * Tracer callback that dumps a list of stories through dumpTeamStories under the heading
 * "Non-finished Stories from Completed Epics".
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal object AverageScopeModelGetStoriesNonCompleteStoriesFromDoneEpicsClosure2 : (List<Story>, CalculationTracer) -> Unit {
    override fun invoke(v: List<Story>, t: CalculationTracer) {
        dumpTeamStories("Non-finished Stories from Completed Epics", v, t)
    }
}
