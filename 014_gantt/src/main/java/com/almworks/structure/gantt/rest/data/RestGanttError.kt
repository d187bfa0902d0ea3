/*
 * Error with a numeric code, an error string, a message and an optional structure ID.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestGanttError {
    val code: Int
    val error: String
    val message: String
    val structureId: Long?
}
