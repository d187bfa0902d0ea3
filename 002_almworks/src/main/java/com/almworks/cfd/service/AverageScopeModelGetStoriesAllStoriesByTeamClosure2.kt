/*
 * Tracer callback that passes a team-keyed map of story lists to dumpTeamStories under the heading
 * "Scope Stories".
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal object AverageScopeModelGetStoriesAllStoriesByTeamClosure2 : (Map<String, List<Story>>, CalculationTracer) -> Unit {
    override fun invoke(v: Map<String, List<Story>>, t: CalculationTracer) {
        dumpTeamStories("Scope Stories", v, t)
    }
}
