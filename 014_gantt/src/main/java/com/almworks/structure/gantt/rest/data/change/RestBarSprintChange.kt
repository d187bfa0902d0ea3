/*
 * Long-valued bar change that also carries optional old and new sprint names and an optional flag
 * to force auto-scheduling.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarSprintChange : RestBarSingleValueChange<Long> {
    val oldSprintName: String?
    val newSprintName: String?
    val forceAutoScheduling: Boolean?
}
