/*
 * Read-only gantt configuration: id, name, optional description, the user's permission level, a
 * parameter map, a list of slice overrides, and an optional error map.
 */
package com.almworks.structure.gantt.rest.data.config

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestGanttConfig {
    val id: Long
    val name: String
    val description: String?
    val userPermissionLevel: GanttPermissionLevel
    val params: Map<String, Any>
    val overrides: List<RestSliceDescription>
    val errors: Map<String, Any?>?
}
