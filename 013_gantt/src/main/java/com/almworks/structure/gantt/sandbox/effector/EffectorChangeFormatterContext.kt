/*
 * Bundles a duration helper with a lazily created Jira date-time formatter for formatting changes.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.services.GanttDurationHelper
import com.atlassian.jira.datetime.DateTimeFormatter

data class EffectorChangeFormatterContext(
  val durationHelper: GanttDurationHelper,
  val dateTimeFormatter: Lazy<DateTimeFormatter>)
