/*
 * Four flags, one each for whether start, finish, resolution or milestone is date-only.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestSchedulingFields {
    val startDateOnly: Boolean
    val finishDateOnly: Boolean
    val resolutionDateOnly: Boolean
    val milestoneDateOnly: Boolean
}
