/*
 * Holds the chart payload for an export and serializes it to XML or JSON through JAXB field
 * access. fromGanttChart copies the live chart's zone, calendars, calendar ids, timezone
 * definitions and scheduling fields unchanged. It narrows the gantt settings through
 * RestExportGanttDto.fromRestGantt and the config through toExportConfig.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.data.config.RestSliceDescription
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestExportChartDto(
        val gantt: RestExportGanttDto,
        val zoneId: String,
        val calendars: List<RestCalendarResponseDto>,
        val calendarId: Long,
        val resourceCalendarId: Long,
        val timezoneDefinitions: RestTimezoneDefinitionsDto,
        val full: RestFullGanttChartUpdateDto,
        val config: RestExportGanttConfig<RestSliceDescription>,
        val schedulingFields: Map<Int, RestSchedulingFieldsDto>
) {
    companion object {
        /**
         * JvmStatic lets Java callers use fromGanttChart as a static method on RestExportChartDto.
         */
        @JvmStatic
        fun fromGanttChart(ganttChart: RestGanttChartDto): RestExportChartDto {
            return RestExportChartDto (
                zoneId = ganttChart.zoneId,
                calendars = ganttChart.calendars,
                calendarId = ganttChart.calendarId,
                resourceCalendarId = ganttChart.resourceCalendarId,
                timezoneDefinitions = ganttChart.timezoneDefinitions,
                gantt = RestExportGanttDto.fromRestGantt(ganttChart.gantt),
                full = ganttChart.full!!,
                config = ganttChart.config.toExportConfig(),
                schedulingFields = ganttChart.schedulingFields
            )
        }
    }
}
