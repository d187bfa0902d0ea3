/*
 * Baseline data holding a timestamp range that is never null and a list of bars, where each bar is
 * an untyped array of nullable values.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.almworks.structure.gantt.rest.data.RestTimestampRange
import com.atlassian.annotations.PublicApi

@PublicApi
interface RestSnapshotBaselineData : RestBaselineData {
    val bars: List<Array<Any?>>
    val range: RestTimestampRange
}
