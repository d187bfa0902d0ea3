/*
 * Single-value bar change over Long values that also carries optional old and new sprint names.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarBacklogChange : RestBarSingleValueChange<Long> {
    val oldSprintName: String?
    val newSprintName: String?
}
