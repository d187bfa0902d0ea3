/*
 * Read-only view of a dependency between two items; mask and lagTime may be null.
 */
package com.almworks.structure.gantt.links

import com.atlassian.annotations.PublicApi

@PublicApi
interface InternalDependency {
    val sourceItemId: String
    val targetItemId: String
    val type: String
    val mask: Int?
    val lagTime: Long?
}
