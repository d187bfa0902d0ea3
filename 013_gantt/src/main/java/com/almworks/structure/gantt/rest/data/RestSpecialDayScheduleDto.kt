/*
 * Pairs one special day's work schedule with a numeric date id, and converts it from the
 * calendar's CustomDaySchedule form.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.calendar.CustomDaySchedule
import com.almworks.structure.gantt.calendar.TimeRange
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/**
 * DTO for special work schedule
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestSpecialDayScheduleDto(
    override val schedule: RestDayScheduleDto,
    override val dateId: Long
) : RestSpecialDaySchedule {
    companion object {
        /**
         * Converts the time ranges with RestDayScheduleDto.of and turns the schedule's date into a
         * day id with CalendarUtils.toDateId, converted to Long for dateId.
         */
        fun of(schedule: CustomDaySchedule<TimeRange>): RestSpecialDayScheduleDto =
            RestSpecialDayScheduleDto(RestDayScheduleDto.of(schedule), CalendarUtils.toDateId(schedule.date).toLong())
    }
}
