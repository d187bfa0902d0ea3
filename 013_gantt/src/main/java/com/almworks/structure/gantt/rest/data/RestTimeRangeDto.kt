/*
 * Turns a calendar time range into a pair of numeric local-time ids for REST output, converting
 * both ends with `CalendarUtils.localTimeId`.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.calendar.TimeRange
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestTimeRangeDto(
        override val startTimeId: Long,
        override val finishTimeId: Long
) : RestTimeRange {

    companion object {

        /**
         * A range of zero duration yields null instead of a DTO, so callers must handle a missing
         * range.
         */
        fun of(timeRange: TimeRange): RestTimeRangeDto? =
                if (timeRange.duration.isZero) null else RestTimeRangeDto(
                        CalendarUtils.localTimeId(timeRange.start).toLong(),
                        CalendarUtils.localTimeId(timeRange.finish).toLong())

    }

}
