/*
 * Walks each team's to-do epics in map order and opens one tracer subsection per team, labelled
 * with the team id and epic count. Each subsection runs the per-team closure with the model, the
 * team's epics and a mutable counter. The counter starts at that team's predicted story total, or
 * 0 when the totals map has no entry for the team.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer
import java.util.concurrent.atomic.AtomicReference

internal class AverageScopeModelDumpStoryGenerationClosure(
    private val todoEpicsByTeam: Map<String, Collection<Epic>>,
    private val totals: Map<String, TeamPredictedStatistics>,
    private val model: AverageScopeModel
) : (CalculationTracer) -> Unit {

    override fun invoke(t: CalculationTracer) {
        todoEpicsByTeam
                .forEach { (teamId, epics) ->
                    // shared with the per-team generation step
                    val totalToGenerate = AtomicReference<Int?>(totals[teamId]?.predictedStories ?: 0)
                    t.subsection("Team:%s #Epics:%d", teamId, epics.size) {
                        AverageScopeModelDumpStoryGenerationClosure1x1x1(model, teamId, epics, totalToGenerate).invoke(it)
                    }
                }
    }
}
