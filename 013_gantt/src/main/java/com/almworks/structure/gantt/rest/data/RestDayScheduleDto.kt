/*
 * Turns a day schedule's time ranges into a REST DTO made of converted range objects.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.calendar.DaySchedule
import com.almworks.structure.gantt.calendar.TimeRange
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestDayScheduleDto(override val timeRanges: Collection<RestTimeRangeDto>) : RestDaySchedule {
    companion object {
        @JvmStatic
        fun of(daySchedule: DaySchedule<TimeRange>) = RestDayScheduleDto(
            daySchedule.ranges.mapNotNull { RestTimeRangeDto.of(it) }
        )
    }
}
