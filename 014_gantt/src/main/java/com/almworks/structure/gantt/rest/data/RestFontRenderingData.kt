/*
 * Integer lists for each summary and resource, plus one nullable list for the structure name.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestFontRenderingData {
    val summaries: List<List<Int>>
    val resources: List<List<Int>>
    val structureName : List<Int>?
}
