/*
 * Public entry points that first compute resource assignments per Gantt item and then derive
 * settings per resource. assignmentUpdate chooses between a full rebuild and an incremental patch.
 * getResourceSettings takes the resource identities found in an assignment map and builds their
 * settings from a settings provider and the chart's allocations.
 */
@file:JvmName("AssignmentUpdateBuilderKt")

package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.GanttChart
import com.almworks.structure.gantt.RowsInfo
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.config.GanttServiceProvider
import com.almworks.structure.gantt.services.ResourceSettings
import com.almworks.structure.gantt.storage.id.GanttId
import com.atlassian.annotations.PublicApi

@PublicApi
fun assignmentUpdate(
    rowsInfo: RowsInfo,
    lastAssignments: Map<GanttId, Map<ItemIdentity, Int>>?,
    assembly: GanttAssembly,
    serviceProvider: GanttServiceProvider<*, *>
): Map<GanttId, Map<ItemIdentity, Int>> {
    return with(AssignmentUpdateBuilder(assembly, serviceProvider, rowsInfo)) {
        // A full rows info ignores lastAssignments; otherwise update patches them, and update
        // itself falls back to build when they are null.
        if (rowsInfo.isFull) {
            build()
        } else {
            update(lastAssignments)
        }
    }
}


@PublicApi
fun getResourceSettings(
    resourceSettingsProvider: DefaultsAwareResourceSettingsProvider,
    chart: GanttChart,
    assignments: Map<GanttId, Map<ItemIdentity, Int>>
): Map<ItemIdentity, ResourceSettings> {
    return HashMap<ItemIdentity, ResourceSettings>().apply {
        assignments.values
            .asSequence()
            .flatMap { it.keys.asSequence() }
            .forEach { resourceItemId ->
                if (resourceItemId in this) {
                    return@forEach
                }
                val zone = resourceSettingsProvider.getZone(resourceItemId)
                val resourceCalendar = resourceSettingsProvider.getCalendar(resourceItemId)
                val name = resourceSettingsProvider.getName(resourceItemId)
                val availability = resourceSettingsProvider.getAvailability(resourceItemId)
                val sandboxFlags = resourceSettingsProvider.getResourceSandboxFlags(resourceItemId)
                // A resource with no entry in the chart's allocation map gets
                // ResourceAllocation.EMPTY.
                val allocation = chart.resourceAllocation.getOrDefault(resourceItemId, ResourceAllocation.EMPTY)
                put(
                    resourceItemId,
                    ResourceSettings(name, resourceCalendar, zone, availability, allocation, sandboxFlags)
                )
            }
    }
}
