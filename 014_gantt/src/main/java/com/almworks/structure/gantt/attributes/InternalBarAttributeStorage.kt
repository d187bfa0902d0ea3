/*
 * Storage contract for per-item bar attributes. find loads the record for an item GanttId, and
 * create adds one with optional initial values. Each update method takes a loaded record, changes
 * one field and reports the outcome as a Result wrapping a GanttChange.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.storage.id.GanttId
import com.atlassian.annotations.PublicApi

@PublicApi
interface InternalBarAttributeStorage<Attributes : InternalBarAttributes> {
    suspend fun find(itemGanttId: GanttId): Attributes?

    suspend fun create(itemGanttId: GanttId, barType: BarType? = null, maxCapacity: Double? = null, autoSchedule: Boolean? = null, levelingPriority: Int? = null, fixedDuration: Long? = null): Result<GanttChange>

    /**
     * Update methods return a nullable Result, so callers handle null as well as a failed Result.
     */
    suspend fun updateType(attributes: Attributes, barType: BarType?): Result<GanttChange>?
    suspend fun updateMilestoneDate(attributes: Attributes, milestoneDate: Long): Result<GanttChange>?
    suspend fun updateMaxCapacity(attributes: Attributes, maxCapacity: Double?): Result<GanttChange>?
    suspend fun updateLevelingPriority(attributes: Attributes, levelingPriority: Int?): Result<GanttChange>?
    suspend fun updateSchedulingMode(attributes: Attributes, autoSchedule: Boolean): Result<GanttChange>?
    suspend fun updateFixedDuration(attributes: Attributes, duration: Long?): Result<GanttChange>?
}
