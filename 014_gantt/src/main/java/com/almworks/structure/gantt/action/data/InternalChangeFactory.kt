/*
 * Factory for changes to Gantt-specific row and resource settings. Row methods take a rowId and
 * return BarAttributeChange, while the four resource methods take an ItemIdentity and return a
 * plain AttributeChange, because they target a resource item instead of a row. Every method
 * suspends.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.resources.ResourceAvailability

interface InternalChangeFactory {
  /**
   * Bar type is required here, unlike the nullable values of most other methods.
   */
  suspend fun typeChange(rowId: Long, value: BarType) : BarAttributeChange
  suspend fun levelingDelayChange(rowId: Long, value: Long?) : BarAttributeChange
  suspend fun manualStartChange(rowId: Long, value: Long?) : BarAttributeChange
  suspend fun manualFinishChange(rowId: Long, value: Long?) : BarAttributeChange
  suspend fun milestoneDateChange(rowId: Long, value: Long?) : BarAttributeChange
  suspend fun estimateChange(rowId: Long, value: Long?) : BarAttributeChange
  suspend fun maxCapacityChange(rowId: Long, value: Double?) : BarAttributeChange
  /**
   * Takes a non-null flag instead of a nullable value.
   */
  suspend fun schedulingModeChange(rowId: Long, isAutoScheduled: Boolean) : BarAttributeChange
  suspend fun levelingPriorityChange(rowId: Long, value: Int?) : BarAttributeChange
  suspend fun fixedDurationChange(rowId: Long, value: Long?) : BarAttributeChange
  /**
   * The resource methods below key on ItemIdentity and return AttributeChange, not a row change.
   */
  suspend fun resourceAvailability(resourceItemId: ItemIdentity, value: ResourceAvailability?): AttributeChange
  suspend fun resourceZone(resourceItemId: ItemIdentity, value: String?): AttributeChange
  suspend fun resourceCalendar(resourceItemId: ItemIdentity, value: Long?): AttributeChange
  suspend fun resourceDefaultCapacity(resourceItemId: ItemIdentity, value: Int?): AttributeChange
  suspend fun rapidViewIdChange(rowId: Long, value: Long?): BarAttributeChange
  suspend fun sprintIdChange(rowId: Long, value: Long?): BarAttributeChange
  /**
   * resourceId may be null here, while ExternalChangeFactory.resourceChange requires a non-null
   * one.
   */
  suspend fun resourceIdChange(rowId: Long, resourceId: String?): BarAttributeChange
}
