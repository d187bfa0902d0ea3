/*
 * Formats timeline markers into plain text that the export uses for font rendering strings: fix
 * versions as name, date and project key, custom markers as name and date. Both share formatDate,
 * which takes midnight of the date in the given zone and formats it with the supplied Jira
 * formatter.
 */
package com.almworks.structure.gantt.export

import com.almworks.structure.gantt.action.data.toDate
import com.almworks.structure.gantt.timeline.CustomMarker
import com.almworks.structure.gantt.FixVersion
import com.atlassian.jira.datetime.DateTimeFormatter
import java.time.LocalDate
import java.time.ZoneId

sealed class TimelineMarkerFormatHelper<T> {
    abstract fun format(marker: T, formatter: DateTimeFormatter, systemZone: ZoneId): String

    protected fun formatDate(date: LocalDate, formatter: DateTimeFormatter, systemZone: ZoneId): String {
        return formatter.format(date.atStartOfDay(systemZone).toDate())
    }

    object FixVersionHelper : TimelineMarkerFormatHelper<FixVersion>() {
        override fun format(marker: FixVersion, formatter: DateTimeFormatter, systemZone: ZoneId): String {
            // The version must have a date; a null date throws NullPointerException through !!.
            return "${marker.name} ${formatDate(marker.date!!, formatter, systemZone)} ${marker.projectKey}"
        }
    }

    object CustomMarkerHelper : TimelineMarkerFormatHelper<CustomMarker>() {
        override fun format(marker: CustomMarker, formatter: DateTimeFormatter, systemZone: ZoneId): String {
            return "${marker.name} ${formatDate(marker.date, formatter, systemZone)}"
        }
    }
}
