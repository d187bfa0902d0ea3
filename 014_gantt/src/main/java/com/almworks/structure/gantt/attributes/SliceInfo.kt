package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.SchedulingSettings

/**
 * What the bar attributes of one slice's rows are read with: its scheduling settings and how its fields are kept.
 */
data class SliceInfo(
    val schedulingSettings: SchedulingSettings,
    val maxCapacityIsExistingField: Boolean,
    val fixedDurationIsExistingField: Boolean,
    val levelingPriorityIsRank: Boolean,
    val resourceSpec: AttributeSpec<*>?,
    val showFirst: Boolean = true,
    val showSecond: Boolean = true,
)
