/*
 * Resource leveling request carrying only the base resources and start date.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity

class ClearResourceLevelingRequest(
    resources: List<ItemIdentity>,
    startDate: Long
) : ResourceLevelingRequest(startDate, resources)
