/*
 * Carries the services that change formatters share when turning a change into text: i18n, date
 * and duration formatting, number conversion, user lookup, agile and resource lookups, and
 * timezone formatting. By delegation it also implements the work and resource calendar provider
 * interfaces, so formatters call calendar lookups such as getDefaultCalendar directly on the
 * context.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider
import com.almworks.structure.gantt.calendar.WorkCalendarProvider
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.sandbox.JiraTimezoneFormatter
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.atlassian.jira.datetime.DateTimeFormatter
import com.atlassian.jira.util.I18nHelper
import com.atlassian.sal.api.user.UserManager

import kotlin.Lazy

/**
 * The date formatter is Lazy, so it is built only when a formatter first reads its value.
 */
class ChangeFormatterContext(
    val dateTimeFormatter: Lazy<DateTimeFormatter>,
    val durationHelper: GanttDurationHelper,
    val i18n: I18nHelper,
    val userManager: UserManager,
    val doubleConverter: DoubleConverter,
    val jiraAgile: GreenHopperIntegration,
    val resourceUtilityService: ResourceUtilityService,
    val timezoneFormatter: JiraTimezoneFormatter,
    workCalendarProvider: WorkCalendarProvider,
    resourceCalendarProvider: ResourceCalendarProvider
) :
    WorkCalendarProvider by workCalendarProvider,
    ResourceCalendarProvider by resourceCalendarProvider
