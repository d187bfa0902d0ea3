/*
 * Describes an edit to the dependency between one fixed source and target. It gives old and new
 * values for the link type ids, the integer type, the lag time and the default-lag flag.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestDependencyEdit {
    val source: Long
    val target: Long
    val oldLinkTypeIds: Array<String>
    val newLinkTypeIds: Array<String>
    val oldDependencyType: Int
    val newDependencyType: Int
    val oldLagTime: Long
    val newLagTime: Long
    val oldDefaultLagTime: Boolean
    val newDefaultLagTime: Boolean
}
