/*
 * Turns agile sprints into compact fixed-position arrays for REST output, and turns per-key sprint
 * lists into a map of such arrays. toRestMap builds each entry through toRestArray, which uses of
 * to swap the sprint state for its numeric code.
 */
package com.almworks.structure.gantt.rest.data.agile

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.agile.Sprint
import com.almworks.structure.gantt.attributes.adjustedEndDate
import com.almworks.structure.gantt.calendar.CalendarUtils

class RestGanttSprint {
  companion object {
    // Layout: [sprint id, name, state code, start date id, adjusted end date id]
    @JvmStatic
    fun toRestArray(sprint: Sprint): Array<Any?> {
      val restSprint = arrayOfNulls<Any?>(5)
      restSprint[0] = sprint.sprintId
      restSprint[1] = sprint.name
      // The state goes out as its integer code, not its enum name, so clients must decode 0, 1 or
      // 2.
      restSprint[2] = of(sprint.state).code
      restSprint[3] = CalendarUtils.toDateId(sprint.startDate)
      restSprint[4] = CalendarUtils.toDateId(sprint.adjustedEndDate)
      return restSprint
    }

    @JvmStatic
    fun toRestMap(sprints: LongObjMap<List<Sprint>>): Map<Long, List<Array<Any?>>> {
      // The map is pre-sized to the number of keys in the input map.
      return HashMap<Long, List<Array<Any?>>>(sprints.size()).let { result ->
        for (item in sprints) {
          // Each key's sprints keep their list order, so the arrays appear in the same order the
          // sprints were given.
          result[item.left()] = item.right().map { toRestArray(it) }
        }
        result
      }
    }

    @JvmStatic
    fun of(state: Sprint.State): RestGanttSprintState =
        when (state) {
          Sprint.State.ACTIVE -> RestGanttSprintState.ACTIVE
          Sprint.State.FUTURE -> RestGanttSprintState.FUTURE
          Sprint.State.CLOSED -> RestGanttSprintState.CLOSED
        }
  }
}
