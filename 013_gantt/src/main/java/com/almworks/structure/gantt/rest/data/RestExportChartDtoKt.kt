/*
 * Turns a gantt config into its export form by copying the permission level, params, overrides and
 * errors one for one; JvmName fixes the Java facade class name.
 */
@file:JvmName("RestExportChartDtoKt")

package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.data.config.RestGanttConfigDto

fun RestGanttConfigDto.toExportConfig(): RestExportGanttConfigDto {
    return RestExportGanttConfigDto (
        userPermissionLevel = userPermissionLevel,
        params = params,
        overrides = overrides,
        errors = errors
    )
}
