/*
 * Builds the list of sprints a gantt uses for an agile board, returning an empty list when rapid
 * views are unsupported or the board is not found. The gantt-aware overload takes the board's
 * sprints sorted by sequence. It then either keeps only the dated ones, or puts the non-future
 * sprints first and appends every batch produced by the future-sprint iterator.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.agile.Sprint
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.agile.FutureSprintsIterator
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.jira.user.ApplicationUser

const val GANTT_SPRINT = "gantt-sprint"
const val ASSEMBLY_KEY = "gantt-assembly"

fun GreenHopperIntegration.getSprints(boardId: Long?, runAsUser: ApplicationUser?): List<Sprint> {
    if (boardId != null && supportsRapidViews()) {
        val rapidView = getRapidView(runAsUser, boardId) ?: return emptyList()
        return sprintServicesWrapper.getSprints(runAsUser, rapidView).sortedBy { it.sequence }
    }
    return emptyList()
}

fun GreenHopperIntegration.futureSprintIterator(boardId: Long, boardSprints: List<Sprint>, gantt: Gantt): Iterator<List<Sprint>> =
        if (supportsRapidViews())
            FutureSprintsIterator(boardId, boardSprints, gantt)
        else
            emptyList<List<Sprint>>().iterator()

fun GreenHopperIntegration.getSprints(boardId: Long, gantt: Gantt, runAsUser: ApplicationUser?, ganttFeatures: GanttFeatures): List<Sprint> {
    if (!supportsRapidViews()) return emptyList()
    val boardSprints = getSprints(boardId, runAsUser)
    // Only when date generation is off and the future-sprints feature is on are sprints taken as
    // stored, so any sprint lacking a start or end date is dropped here, whether future or not.
    if (!gantt.sprintsAndVersionsSettings.generateDates && ganttFeatures.isEnabled(GanttFeature.FUTURE_SPRINTS)) {
        return boardSprints.filter(Sprint::hasDates)
    }
    val nonFutureSprints = boardSprints.filter { it.state != Sprint.State.FUTURE }
    val futureSprintsIt = futureSprintIterator(boardId, boardSprints, gantt)
    return nonFutureSprints + futureSprintsIt.asSequence().flatten()
}

private fun Sprint.hasDates() = startDateTime != null && endDateTime != null
