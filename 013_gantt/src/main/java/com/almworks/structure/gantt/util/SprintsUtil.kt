package com.almworks.structure.gantt.util

import com.almworks.structure.commons.agile.Sprint
import java.time.LocalDate

fun getLatestOpenSprint(sprints: Collection<Sprint>): Sprint? = sprints.maxWithOrNull { s1, s2 ->
    when {
        // Sprints in different states are ordered by their sequence value alone, whatever their
        // dates.
        s1.state != s2.state -> s1.sequence.compareTo(s2.sequence)
        //for closed sprints compare by end date
        s1.state == Sprint.State.CLOSED -> s1.safeEndDate().compareTo(s2.safeEndDate())
        //sprints in any other state are treated as equal
        else -> 0
    }
}

/**
 * A closed sprint with no end date counts as ending last, so it wins among closed sprints.
 */
internal fun Sprint.safeEndDate() = endDate ?: LocalDate.MAX
fun Sprint.hasDates(): Boolean = this.startDateTime != null && this.endDateTime != null
