/*
 * Read-only baseline data that mirrors the create request's fields: optional start and finish
 * strings and the two single-date milestone flags. It also adds a timestamp range that may be
 * null.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.almworks.structure.gantt.rest.data.RestTimestampRange
import com.atlassian.annotations.PublicApi

@PublicApi
interface RestJiraBasedBaselineData : RestBaselineData {
    val startDate: String?
    val finishDate: String?
    val singleStartAsMilestone: Boolean
    val singleFinishAsMilestone: Boolean
    val range: RestTimestampRange?
}
