/*
 * Mutable fields shared by the baseline create requests: the gantt id and the baseline name.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBaselineCreateRequest {
    var ganttId: Long
    var name: String
}
