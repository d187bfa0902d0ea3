/*
 * Baseline defined by optional start and finish date specs, plus flags for treating single dates
 * as milestones.
 */
package com.almworks.structure.gantt.baseline

class JiraBasedBaselineData(
    val startDateSpec: String?,
    val finishDateSpec: String?,
    val singleStartAsMilestone: Boolean,
    val singleFinishAsMilestone: Boolean
) : BaselineData()
