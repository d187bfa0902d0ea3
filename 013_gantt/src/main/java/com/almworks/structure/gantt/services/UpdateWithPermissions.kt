/*
 * Bundles a Gantt, a versioned chart update, and the chart-level and per-user permissions that go
 * with it.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel
import java.util.EnumSet

data class UpdateWithPermissions(
    val gantt: Gantt,
    val update: VersionedGanttChartUpdate,
    val permission: GanttPermissionLevel,
    val userPermissions: EnumSet<UserPermission>,
)
