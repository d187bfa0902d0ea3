/*
 * Holds two nullable date spec strings and two milestone flags as one kind of
 * BaselineCreateParams.
 */
package com.almworks.structure.gantt.baseline

data class JiraBasedBaselineParams(
    val startDateSpec: String?,
    val finishDateSpec: String?,
    val singleStartAsMilestone: Boolean,
    val singleFinishAsMilestone: Boolean
) : BaselineCreateParams
