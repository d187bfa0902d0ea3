/*
 * Resource leveling request that carries leveling options and a start day besides resources and
 * start date.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity

class ApplyResourceLevelingRequest(
		resources: List<ItemIdentity>,
		startDate: Long,
		val options: LevelingOptions,
		val startDay: Int
	) : ResourceLevelingRequest(startDate, resources)
