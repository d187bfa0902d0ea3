/*
 * Pairs an Int signature with a Number version to identify a chart state.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestChartVersion {
    val signature : Int
    val version : Number
}
