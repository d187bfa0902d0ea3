/*
 * Sprint layout as a starting weekday and a length in weeks.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestSprintsSettings {
    val startDay: Int // 0 = Sunday
    val weeks: Int
}
