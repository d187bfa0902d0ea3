/*
 * Converts agile sprints into compact positional arrays for REST output. Each sprint becomes its
 * id, name, state code, start date id and adjusted end date id. For a map keyed by long ids, each
 * sprint list is converted in its original order.
 */
package com.almworks.structure.gantt.rest.data.agile

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.agile.Sprint
import com.almworks.structure.gantt.attributes.getAdjustedEndDate
import com.almworks.structure.gantt.calendar.CalendarUtils
import kotlin.jvm.JvmStatic

class RestGanttSprint {
    companion object {

        @JvmStatic
        fun toRestArray(sprint: Sprint): Array<Any?> {
            // The end value comes from getAdjustedEndDate rather than the raw end date, and both
            // dates go through CalendarUtils.toDateId.
            return arrayOf(
                sprint.sprintId,
                sprint.name,
                of(sprint.state).code,
                CalendarUtils.toDateId(sprint.startDate),
                CalendarUtils.toDateId(sprint.getAdjustedEndDate())
            )
        }

        @JvmStatic
        fun toRestMap(sprints: LongObjMap<List<Sprint>>): Map<Long, List<Array<Any?>>> {
            return HashMap<Long, List<Array<Any?>>>(sprints.size()).also { res ->
                sprints.forEach { entry ->
                    res[entry.left()] = entry.right().map { toRestArray(it) }
                }
            }
        }

        @JvmStatic
        fun of(state: Sprint.State): RestGanttSprintState {
            // The when covers all three sprint states, so a new state would stop this from
            // compiling.
            return when (state) {
                Sprint.State.ACTIVE -> RestGanttSprintState.ACTIVE
                Sprint.State.FUTURE -> RestGanttSprintState.FUTURE
                Sprint.State.CLOSED -> RestGanttSprintState.CLOSED
            }
        }
    }
}
