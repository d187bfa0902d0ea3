/*
 * Writes a tracer table for one team showing how its predicted stories are spread over its to-do
 * epics, repeating the allocation done when stories are generated. The remaining budget is held in
 * a shared AtomicReference that each row draws down. It must hold a non-null value whenever there
 * are epics to list.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

internal class AverageScopeModelDumpStoryGenerationClosure1x1x1(
    private val model: AverageScopeModel,
    private val teamId: String,
    private val epics: Collection<Epic>,
    private val toGenerateTotal: AtomicReference<Int?>
) : Function1<CalculationTracer, Unit> {
    override fun invoke(t: CalculationTracer) {
        val average = model.averageStoriesPerEpic[teamId]
        t.log("Average # Stories per Epic: %s", average?.toString() ?: "<unknown>")
        if (epics.isNotEmpty()) {
            t.subsection { t ->
                t.tableRow("Epic Key", "Real Stories", "Generated Stories")
                epics.forEach { epic ->
                    val canGenerate = min(toGenerateTotal.get()!!, model.getNumberOfGeneratedStories(average, epic.stories.size))
                    t.tableRow(epic.friendlyId, epic.stories.size, canGenerate)
                    toGenerateTotal.set(toGenerateTotal.get()!! - canGenerate)
                }
                // Budget left after all epics gets its own row, matching the stories generated
                // without an epic.
                if (toGenerateTotal.get()!! > 0) {
                    t.tableRow("+/-", 0, toGenerateTotal.get())
                }
            }
        }
    }
}
