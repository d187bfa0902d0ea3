/*
 * Adds to the base create request optional start and finish date strings plus two flags for
 * treating a single date as a milestone.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.atlassian.annotations.PublicApi

@PublicApi
interface JiraBasedBaselineCreateRequest : RestBaselineCreateRequest {
    var startDate: String?
    var finishDate: String?
    var singleStartAsMilestone: Boolean
    var singleFinishAsMilestone: Boolean
}
