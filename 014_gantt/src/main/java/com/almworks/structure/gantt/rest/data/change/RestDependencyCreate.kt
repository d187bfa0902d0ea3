/*
 * Describes a dependency to add: an integer type, source and target Longs, link type ids, a lag
 * time, and whether the default lag applies.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestDependencyCreate {
    val dependencyType: Int
    val source: Long
    val target: Long
    val linkTypeIds: Array<String>
    val lagTime: Long
    val isDefaultLagTime: Boolean
}
