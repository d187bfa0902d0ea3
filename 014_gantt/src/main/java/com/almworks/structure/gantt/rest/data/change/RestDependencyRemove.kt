/*
 * Identifies a dependency to remove by its type, source, target and link type ids.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestDependencyRemove {
    val dependencyType: Int
    val source: Long
    val target: Long
    val linkTypeIds: Array<String>
}
