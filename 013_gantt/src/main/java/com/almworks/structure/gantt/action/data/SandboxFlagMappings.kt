/*
 * Maps updatable field descriptors for bars and resources to the flags that mark those fields as
 * cleared, so a clear flag can be looked up by field.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.attributes.ClearAttributeFlag
import com.almworks.structure.gantt.attributes.ResourceAttributeFlag

/**
 * Eleven bar fields, each mapped to a distinct clear flag. For a field that is not listed, get
 * returns null. mapOf keeps insertion order, and a repeated key would keep only its last entry.
 */
val FIELD_TO_CLEAR_FLAG: Map<BarAttributeFieldToUpdate<*>, ClearAttributeFlag> = mapOf(
  BarAttributeFieldToUpdate.ManualStartField to ClearAttributeFlag.CLEAR_START,
  BarAttributeFieldToUpdate.ManualFinishField to ClearAttributeFlag.CLEAR_FINISH,
  BarAttributeFieldToUpdate.MilestoneDateField to ClearAttributeFlag.CLEAR_MILESTONE_DATE,
  BarAttributeFieldToUpdate.LevelingPriorityField to ClearAttributeFlag.CLEAR_LEVELING_PRIORITY,
  BarAttributeFieldToUpdate.EstimateField to ClearAttributeFlag.CLEAR_ESTIMATE,
  BarAttributeFieldToUpdate.DurationField to ClearAttributeFlag.CLEAR_FIXED_DURATION,
  BarAttributeFieldToUpdate.MaxCapacityField to ClearAttributeFlag.CLEAR_MAX_UNITS,
  BarAttributeFieldToUpdate.SprintIdField to ClearAttributeFlag.CLEAR_SPRINT_ID,
  BarAttributeFieldToUpdate.ResourceItemIdField to ClearAttributeFlag.CLEAR_RESOURCE_ID,
  BarAttributeFieldToUpdate.RapidViewIdField to ClearAttributeFlag.CLEAR_RAPID_VIEW_ID,
  BarAttributeFieldToUpdate.AutoScheduledField to ClearAttributeFlag.CLEAR_AUTO_SCHEDULING
)

/**
 * Four resource fields (availability, zone, calendar and default capacity), mapped to
 * ResourceAttributeFlag values rather than ClearAttributeFlag.
 */
val RESOURCE_FIELD_TO_CLEAR_FLAG: Map<ResourceAttributeFieldToUpdate<*>, ResourceAttributeFlag> = mapOf(
  ResourceAttributeFieldToUpdate.AvailabilityField to ResourceAttributeFlag.CLEAR_AVAILABILITY,
  ResourceAttributeFieldToUpdate.ZoneField to ResourceAttributeFlag.CLEAR_ZONE_ID,
  ResourceAttributeFieldToUpdate.CalendarField to ResourceAttributeFlag.CLEAR_CALENDAR_ID,
  ResourceAttributeFieldToUpdate.DefaultCapacityField to ResourceAttributeFlag.CLEAR_DEFAULT_CAPACITY
)
