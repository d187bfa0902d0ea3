/*
 * Reads SAFe timeline settings from a Gantt config's base slice and turns them into increment
 * lists. getGanttPILists returns stored PI lists and board-derived lists as a pair. It does so
 * only when both the dark feature and the enableSAFe parameter are on. For each line, the list id
 * selects nothing, a board's dated sprints or a stored list fetched through SafePIManager.
 */
package com.almworks.structure.gantt.safe

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.agile.GanttSprintSource
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.util.hasDates
import java.time.ZoneId

class SafeConfigHelper(
    private val safePIManager: SafePIManager,
    private val ganttSprintSource: GanttSprintSource,
    private val darkFeatures: GanttDarkFeatures,
) {
    fun getBoardIdsFromConfig(config: GanttConfigDto): List<Long> {
        // A missing or non-map timeline entry becomes an empty map, and board values that don't
        // parse as numbers are dropped by mapNotNull.
        val timelineParams = config.baseSlice().params["timeline"] as? Map<String, String> ?: emptyMap()
        return SAFeLine.values().mapNotNull { safeLine ->
            timelineParams[safeLine.boardKey]?.toLongOrNull()
        }
    }

    fun getGanttPILists(config: GanttConfigDto, zoneId: ZoneId): Pair<List<PIList>, List<PIList>> {
        val piLists = mutableListOf<PIList>()
        val piBoards = mutableListOf<PIList>()

        // Both early exits return two empty lists rather than null.
        if (!darkFeatures.isEnabled(GanttFeature.ENABLE_SAFE_PI_LISTS)) return piLists to piBoards
        val timelineParams = config.baseSlice().params["timeline"] as? Map<String, String> ?: emptyMap()
        if (!StructureUtil.getSingleParameterBoolean(timelineParams, "enableSAFe")) return piLists to piBoards

        for (safeLine in SAFeLine.values()) {
            processList(timelineParams, piBoards, piLists , zoneId, safeLine)
        }
        return piLists to piBoards
    }

    // A line refers either to a stored PI list or to the dated sprints of a board
    private fun processList(
        timelineParams: Map<String, String>,
        piBoards: MutableList<PIList>,
        piLists: MutableList<PIList>,
        zoneId: ZoneId,
        safeLine: SAFeLine,
    ) {
        // A line without a list key is unset and adds nothing.
        val listId = timelineParams[safeLine.listKey] ?: return
        when (listId) {
            NONE_OPTION_ID -> return
            BOARD_OPTION_ID -> {
                // A missing board key falls back to 0, which is still passed to getSprints.
                val boardId = timelineParams[safeLine.boardKey]?.toLong() ?: 0L
                // Board-derived lists use the board id as their id and an empty name.
                piBoards += PIList(
                    boardId,
                    "",
                    ganttSprintSource.getSprints(boardId, StructureAuth.getUser()).mapNotNull {
                        // Sprints without dates are skipped, and the !! calls below rely on
                        // hasDates having confirmed both ends.
                        if (!it.hasDates()) null
                        else Increment(
                            it.name,
                            CalendarUtils.toDateTimeId(it.startDateTime!!, zoneId),
                            CalendarUtils.toDateTimeId(it.endDateTime!!, zoneId)
                        )
                    }
                )
            }
            else -> piLists += safePIManager.get(listId.toLong()) ?: return
        }
    }

    /**
     * These values are the special list ids compared against each line's list parameter; any other
     * value is parsed as a stored list id.
     */
    companion object {
        const val BOARD_OPTION_ID = "board"
        const val NONE_OPTION_ID = "none"
    }
}
