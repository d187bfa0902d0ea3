package com.almworks.structure.gantt.attributes

import com.atlassian.annotations.PublicApi

/**
 * Stored per-item bar attributes; every nullable field means the value is not set.
 */
@PublicApi
interface InternalBarAttributes {
    /**
     * Matches the serialized GanttId used as the lookup key.
     */
    val itemId: String
    val type: String?
    val manualStart: Long?
    val manualFinish: Long?
    val milestoneDate: Long?

    val estimate: Long?
    val maxCapacity: Double?
    val isAutoScheduled: Boolean?
    val levelingPriority: Int?
    val fixedDuration: Long?
    val attributeFlags: Long?
    val rapidViewId: Long?
    val sprintId: Long?
    val resource: String?
}
