/*
 * Shared constants plus two derived GanttBar properties used to classify bars.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar

private const val CUSTOM_COLOR_APPEARANCE = "-1"

private const val RED_COLOR_APPEARANCE = "6"


const val AUTO = 0
const val MANUAL = 1
const val AGILE = 2


/**
 * Only task bars with total slack of zero or less count as critical.
 */
val GanttBar.isCriticalPath: Boolean
    get() = barType == BarType.TASK && totalSlack <= 0

val GanttBar.isManual: Boolean
    get() = hasManualStart()
            || hasManualFinish()
            || hasResolutionOnly()
            || hasMilestone()
