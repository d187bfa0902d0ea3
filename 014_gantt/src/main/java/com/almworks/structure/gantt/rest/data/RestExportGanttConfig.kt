/*
 * Export config: the user's permission level, string-keyed params, overrides typed by
 * SliceDescription, and an errors map that may be null.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel
import com.atlassian.annotations.PublicApi

@PublicApi
interface RestExportGanttConfig<SliceDescription : Any> {
    val userPermissionLevel: GanttPermissionLevel
    val params: Map<String, Any>
    val overrides: List<SliceDescription>
    val errors: Map<String, Any>?
}
