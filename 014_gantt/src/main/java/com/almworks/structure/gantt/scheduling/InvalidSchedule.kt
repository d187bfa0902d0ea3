/*
 * Failed scheduling outcome carrying a HidingReason; the private constructor limits instances to
 * the two shared constants.
 */
package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.HidingReason
import kotlin.jvm.JvmField

class InvalidSchedule private constructor(
        val hidingReason: HidingReason
) : GanttScheduleResult() {

    companion object {

        @JvmField
        val SCHEDULING_ERROR = InvalidSchedule(HidingReason.SCHEDULING_ERROR)

        @JvmField
        val EMPTY_GROUP = InvalidSchedule(HidingReason.EMPTY_GROUP)
    }
}
