/*
 * Collects Jira's date and time display formats and its time-tracking settings into one REST
 * object for the client. `get` reads the three date format strings and the ISO-week option from
 * the global application properties. It takes hours per day and days per week from the passed
 * configuration. The two private mappers turn the default duration unit and the time format into
 * short codes. Nothing is cached, so each call reads the current values.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.core.util.DateUtils
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration.TimeFormat
import com.atlassian.jira.component.ComponentAccessor
import com.atlassian.jira.config.properties.APKeys
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestTimeOptionsDto(override val time: String,
                         override val dateShort: String,
                         override val dateFull: String,
                         override val useISOWeek: Boolean,
                         override val hoursPerDay: Double,
                         override val daysPerWeek: Double,
                         override val defaultUnit: Char,
                         override val timeFormat: String) : RestTimeOptions {

    companion object {

        @JvmStatic
        fun get(timeTracking: TimeTrackingConfiguration): RestTimeOptionsDto {
            val props = ComponentAccessor.getApplicationProperties()
            val time = props.getDefaultBackedString(APKeys.JIRA_LF_DATE_TIME)
            val short = props.getDefaultBackedString(APKeys.JIRA_LF_DATE_DMY)
            val full = props.getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE)

            return RestTimeOptionsDto(
                    time,
                    short,
                    full,
                    props.getOption("jira.date.time.picker.use.iso8061"),
                    timeTracking.hoursPerDay.toDouble(),
                    timeTracking.daysPerWeek.toDouble(),
                    toRestDefaultUnit(timeTracking.defaultUnit),
                    toRestTimeFormat(timeTracking.timeFormat))
        }

        /**
         * Week, day and hour map to their initial letters, and null or any other unit, minutes
         * included, becomes 'm'.
         */
        private fun toRestDefaultUnit(defaultUnit: DateUtils.Duration?): Char {
            return when (defaultUnit) {
                DateUtils.Duration.WEEK -> 'w'
                DateUtils.Duration.DAY -> 'd'
                DateUtils.Duration.HOUR -> 'h'
                else -> 'm'
            }
        }

        /**
         * Null, and any format other than pretty or hours, is reported as "days".
         */
        private fun toRestTimeFormat(timeFormat: TimeFormat?): String {
            return when (timeFormat) {
                TimeFormat.pretty -> "pretty"
                TimeFormat.hours -> "hours"
                else -> "days"
            }
        }

    }
}
