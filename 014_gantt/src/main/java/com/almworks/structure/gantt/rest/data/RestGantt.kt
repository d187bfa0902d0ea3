/*
 * Identifies a gantt by its own ID, a structure ID and a type string.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestGantt {
    val id: Long
    val structureId: Long
    val type: String
}
