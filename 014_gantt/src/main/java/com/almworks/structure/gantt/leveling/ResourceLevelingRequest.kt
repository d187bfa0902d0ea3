/*
 * Base for leveling requests, holding the start timestamp and the requested resources.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity

sealed class ResourceLevelingRequest(
    val startDate: Long,
    val resources: List<ItemIdentity>
)
