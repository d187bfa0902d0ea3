/*
 * Tracer callback that dumps a list of stories through dumpTeamStories under the heading
 * "Abandoned Stories".
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal object AverageScopeModelGetStoriesAbandonedStoriesClosure : (List<Story>, CalculationTracer) -> Unit {
    override fun invoke(v: List<Story>, t: CalculationTracer) {
        dumpTeamStories("Abandoned Stories", v, t)
    }
}
