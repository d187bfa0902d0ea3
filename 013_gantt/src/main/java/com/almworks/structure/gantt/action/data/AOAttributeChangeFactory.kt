/*
 * Turns each edit of a Gantt bar or resource attribute into a change object: an Update that
 * carries the new value, or a Clear when the value is null. Bar fields go through barAoChange,
 * resource settings go through resourceSettingsAoChange, and the leveling delay has its own change
 * type. Only resourceIdChange reads the context. It converts the raw id using the row's config
 * params and stores the JSON form.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.action.ServerUserActionContext
import com.almworks.structure.gantt.resources.ResourceAvailability

class AOAttributeChangeFactory(val context: ServerUserActionContext) : InternalChangeFactory {

  /**
   * value.toString() is never null, so a type change is always an Update.
   */
  override suspend fun typeChange(rowId: Long, value: BarType) = barAoChange(rowId, value.toString(), BarAttributeFieldToUpdate.TypeField)

  override suspend fun manualStartChange(rowId: Long, value: Long?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.ManualStartField)

  override suspend fun manualFinishChange(rowId: Long, value: Long?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.ManualFinishField)

  override suspend fun milestoneDateChange(rowId: Long, value: Long?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.MilestoneDateField)

  override suspend fun maxCapacityChange(rowId: Long, value: Double?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.MaxCapacityField)

  override suspend fun estimateChange(rowId: Long, value: Long?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.EstimateField)

  /**
   * isAutoScheduled is a non-null Boolean, so this always yields an Update, including for false.
   */
  override suspend fun schedulingModeChange(rowId: Long, isAutoScheduled: Boolean) = barAoChange(rowId, isAutoScheduled, BarAttributeFieldToUpdate.AutoScheduledField)

  override suspend fun levelingPriorityChange(rowId: Long, value: Int?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.LevelingPriorityField)

  override suspend fun fixedDurationChange(rowId: Long, value: Long?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.DurationField)

  override suspend fun rapidViewIdChange(rowId: Long, value: Long?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.RapidViewIdField)

  override suspend fun sprintIdChange(rowId: Long, value: Long?) = barAoChange(rowId, value, BarAttributeFieldToUpdate.SprintIdField)

  /**
   * The resource value is typed against the row's bar params before it is serialized, so the same
   * id can give a different JSON depending on the row.
   */
  override suspend fun resourceIdChange(rowId: Long, resourceId: String?): BarAttributeChange {
    val barData = context.config.getParams(rowId)
    val resourceConverter = context.resourceValueConverter
    val typedResourceValue = resourceConverter.toTypedResourceValue(barData, resourceId)

    // The change is a Clear when conversion gives null or a value without a resourceKey. In that
    // case the JSON, even if non-null, still travels inside the Clear.
    return barAoChange(rowId,
      resourceConverter.toJson(typedResourceValue),
      BarAttributeFieldToUpdate.ResourceItemIdField,
      typedResourceValue?.resourceKey == null)
  }

  override suspend fun resourceAvailability(resourceItemId: ItemIdentity, value: ResourceAvailability?) =
    resourceSettingsAoChange(resourceItemId, value, ResourceAttributeFieldToUpdate.AvailabilityField)

  override suspend fun resourceZone(resourceItemId: ItemIdentity, value: String?) =
      resourceSettingsAoChange(resourceItemId, value, ResourceAttributeFieldToUpdate.ZoneField)

  override suspend fun resourceCalendar(resourceItemId: ItemIdentity, value: Long?) =
      resourceSettingsAoChange(resourceItemId, value, ResourceAttributeFieldToUpdate.CalendarField)

  override suspend fun resourceDefaultCapacity(resourceItemId: ItemIdentity, value: Int?) =
      resourceSettingsAoChange(resourceItemId, value, ResourceAttributeFieldToUpdate.DefaultCapacityField)

  /**
   * Leveling delay uses its own change class rather than a BarAttributeFieldToUpdate. A null delay
   * clears it, and any other value, zero included, is an Update.
   */
  override suspend fun levelingDelayChange(rowId: Long, value: Long?): LevelingDelayAOChange {
    return if (value == null) {
      LevelingDelayAOChange.Clear(rowId)
    } else {
      LevelingDelayAOChange.Update(rowId, value)
    }
  }

  /**
   * isCleared defaults to value == null, but a caller may force a Clear while passing a non-null
   * value. Clear keeps that value, so with the default a Clear always carries null.
   */
  private fun <T> barAoChange(rowId: Long, value: T?, field: BarAttributeFieldToUpdate<T>, isCleared: Boolean = value == null): BarAttributeChange =
    if (isCleared || value == null) {
      BarAttributesAOChange.Clear(rowId, field, value)
    } else {
      BarAttributesAOChange.Update(rowId, field, value)
    }

  /**
   * Unlike bars, there is no forced clear here: only a null value produces a Clear, which stores
   * no value.
   */
  private fun <T> resourceSettingsAoChange(resourceItemId: ItemIdentity, value: T?, field: ResourceAttributeFieldToUpdate<T>) =
      if (value == null) {
        ResourceAttributeAOChange.Clear(resourceItemId, field)
      } else {
        ResourceAttributeAOChange.Update(resourceItemId, field, value)
      }
}
