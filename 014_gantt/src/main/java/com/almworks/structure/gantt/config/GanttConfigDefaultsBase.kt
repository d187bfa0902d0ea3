/*
 * Builds the default parameter map for a gantt config. Each call returns a fresh HashMap, so
 * callers may change it. Format keys store CustomEstimateFormat codes as strings:
 * customEstimateFormat holds "0" and fixedDurationFormat holds "4". Precision is stored as the
 * enum name.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.precision.Precision
import com.atlassian.annotations.PublicApi

/**
 * Used as the default for both viewCalendarId and resourceCalendarId.
 */
private const val FALLBACK_CALENDAR_ID = 0L

/**
 * This single list instance is put into every map newBaseConfig returns, so it is shared rather
 * than copied.
 */
val defaultStoryPointsRanges = listOf("integers")

@PublicApi
fun newBaseConfig(oneDayDuration: String): HashMap<String, Any?> {
  return hashMapOf(
    "customEstimateSpec" to null,
    "useOriginalEstimate" to true,
    "useRemainingEstimate" to false,
    "useCustomEstimate" to false,
    "storyPointsCoefficient" to "1",
    "storyPointsValueRanges" to defaultStoryPointsRanges,
    "customEstimateFormat" to CustomEstimateFormat.STORY_POINTS.stringValue,
    "defaultEstimateTTms" to oneDayDuration,
    "defaultEstimateSP" to "1",
    "defaultEstimateCEms" to oneDayDuration,
    "preferCustomEstimate" to false,
    "fixedDurationSpec" to null,
    "fixedDurationFormat" to CustomEstimateFormat.DURATION_HOURS.stringValue,
    "allowIssueGroups" to true,
    "allowZeroDurationMilestones" to false,
    "resourcesSpec" to null,
    "progressSpec" to null,
    "viewCalendarId" to FALLBACK_CALENDAR_ID,
    "resourceCapacity" to "1.0",
    "resourceTimeZone" to null,
    "resourceCalendarId" to FALLBACK_CALENDAR_ID,
    "useResolvedAsManualFinish" to false,
    GanttConfigKeys.FS_LAG_TIME to "0",
    GanttConfigKeys.FF_LAG_TIME to "0",
    GanttConfigKeys.SS_LAG_TIME to "0",
    GanttConfigKeys.SF_LAG_TIME to "0",
    "allowManualScheduling" to false,
    "startDateSpec" to null,
    "finishDateSpec" to null,
    "deadlineSpec" to null,
    "useSprintForManualScheduling" to false,
    "sprintBacklogBoard" to null,
    "preferSprintOverManualDates" to false,
    "precision" to Precision.HOUR.name,
    "maxCapacity" to "1.0",
    "maxCapacitySpec" to null,
    "levelingPriority" to "500",
    "levelingPrioritySpec" to null,
    "type" to null,
    "fiscalYearStartMonth" to "0"
  )
}
