/*
 * Adapts a WorkCalendarBean to Structure's CalendarInfo by copying its id, name and nullable
 * description into an immutable data class.
 */
package com.almworks.structure.gantt.calendar.provider

import com.almworks.jira.structure.api.calendar.CalendarInfo
import com.almworks.structure.gantt.calendar.WorkCalendarBean

import kotlin.jvm.JvmStatic

data class GanttCalendarInfo(private val id: Long, private val name: String, private val description: String?) :
    CalendarInfo {
    override fun getId(): Long = id
    override fun getName(): String = name
    override fun getDescription(): String? = description

    companion object {

        @JvmStatic
        fun of(c: WorkCalendarBean) = GanttCalendarInfo(c.id, c.name, c.description)

    }
}
