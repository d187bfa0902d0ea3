package com.almworks.structure.gantt.calendar.provider

import com.almworks.jira.structure.api.calendar.CalendarInfo
import com.almworks.structure.gantt.calendar.WorkCalendarBean

import kotlin.jvm.JvmStatic

data class GanttCalendarInfo(override val id: Long, override val name: String, override val description: String?) :
    CalendarInfo {

    companion object {

        /**
         * This copies only the id, name and description from the bean.
         */
        @JvmStatic
        fun of(c: WorkCalendarBean) = GanttCalendarInfo(c.id, c.name, c.description)

    }
}
