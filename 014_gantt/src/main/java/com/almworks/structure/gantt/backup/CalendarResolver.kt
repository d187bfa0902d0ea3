/*
 * Matches backup calendars against the stored calendars and reports each one through a callback as
 * found, not found or not reachable. A calendar is found only when a stored calendar has its id,
 * its parent id and its definition, and its parent was found too. Calendars are visited level by
 * level from the roots, so a parent is always reported before its children.
 */
package com.almworks.structure.gantt.backup

import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.structure.gantt.backup.dto.CalendarEntityDto

class CalendarResolver(allExistingCalendars: List<CalendarEntityDto>) {
    enum class Resolution {
        FOUND,
        NOT_FOUND,
        NOT_REACHABLE
    }

    fun interface Callback {
        fun onResolved(calendar: CalendarEntityDto, resolution: Resolution)
    }

    private val dbCalendars = allExistingCalendars.associateBy { it.id }

    fun resolve(allBackupCalendars: List<CalendarEntityDto>, callback: Callback) {
        val resolutions = LongObjHppcOpenHashMap.createForAdd<Resolution>(allBackupCalendars.size)

        val isParentFound = { calendar: CalendarEntityDto ->
            calendar.parentId.let { it == 0L || resolutions[it] == Resolution.FOUND }
        }

        val isFound = { calendar: CalendarEntityDto ->
            dbCalendars[calendar.id].let { existing ->
                existing != null && isParentFound(calendar) && isSameOwnContent(calendar, existing)
            }
        }

        // resolve level by level, starting from calendars without a parent
        var (current, rest) = allBackupCalendars.partition { it.parentId == 0L }
        val currentIds = LongOpenHashSet.createForAdd(current.size)

        while (current.isNotEmpty()) {
            current.forEach { calendar ->
                currentIds.add(calendar.id)

                val resolution = if (isFound(calendar)) Resolution.FOUND else Resolution.NOT_FOUND

                resolutions.put(calendar.id, resolution)
                callback.onResolved(calendar, resolution)
            }

            // The next level is the remaining calendars whose parent is in the level just
            // processed. For example, root A, child B of A and C with an absent parent 99 give the
            // levels [A] and [B], and C is left over.
            current = rest.partition { it.parentId in currentIds }.let {
                rest = it.second
                it.first
            }

            currentIds.clear()
        }

        // What remains never reaches a root, because of a missing parent or a cycle.
        rest.forEach { calendar ->
            callback.onResolved(calendar, Resolution.NOT_REACHABLE)
        }
    }

    companion object {
        private fun isSameOwnContent(c1: CalendarEntityDto, c2: CalendarEntityDto): Boolean {
            return c1.parentId == c2.parentId && c1.definition == c2.definition
        }
    }
}
