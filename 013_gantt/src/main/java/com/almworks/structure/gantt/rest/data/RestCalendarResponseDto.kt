/*
 * Builds the REST view of a work calendar: its id, its name, its weekly schedule, and its
 * exception days turned into DTO lists.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.calendar.WorkCalendar
import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestCalendarResponseDto(
    override val id: Long,
    override val name: String,
    override val weekDays: Collection<RestDayScheduleDto>,
    @JsonProperty("customDays") override val customDays: Collection<RestSpecialDayScheduleDto>
) : RestCalendarResponse {
    companion object {
        @JvmStatic
        fun of(calendar: WorkCalendar) = RestCalendarResponseDto(
            calendar.id, calendar.name,
            calendar.week.map(RestDayScheduleDto.Companion::of),
            calendar.exceptions.map(RestSpecialDayScheduleDto.Companion::of)
        )
    }
}
