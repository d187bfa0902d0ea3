/*
 * Builds Discard changes that drop sandboxed edits, selected by sandbox flags. Each bar flag is
 * looked up in a table and may expand to several changes, which are flattened into one list. Each
 * resource flag maps to exactly one change. A flag missing from its table throws
 * IllegalArgumentException. Both tables are built once in the companion object and shared by every
 * instance.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import java.util.EnumMap

class AOSandboxChangeFactory() : SandboxChangeFactory {
  /**
   * flatMap is needed because one flag can yield several changes. For example, START_SANDBOXED
   * plus SPRINT_SANDBOXED gives three Discards, for manual start, sprint id and rapid view id.
   */
  override suspend fun discard(rowId: Long, flags: AttributeFlags<BarSandboxFlag>): List<BarAttributeChange> =
    flags.flatMap { flag ->
      SANDBOX_FLAG_TO_CHANGES[flag]?.invoke(rowId) ?: throw IllegalArgumentException("$flag is not supported")

    }

  /**
   * map, not flatMap, because each resource flag yields a single change, so the result has one
   * entry per flag.
   */
  override suspend fun discardResourceSettings(resourceItemId: ItemIdentity, flags: AttributeFlags<ResourceSandboxFlag>) =
    flags.map { flag ->
      RESOURCE_SETTINGS_FLAG_TO_CHANGES[flag]?.invoke(resourceItemId) ?: throw IllegalArgumentException("$flag is not supported")

    }

  companion object {
    /**
     * Returns a function that captures the fields and later builds one Discard per field for
     * whatever rowId it is given.
     */
    private fun aoChanges(vararg fields: BarAttributeFieldToUpdate<*>) =
      { rowId: Long -> fields.map { BarAttributesAOChange.Discard(rowId, it) } }

    private fun aoResource(field: ResourceAttributeFieldToUpdate<*>) =
      { resourceItemId: ItemIdentity -> ResourceAttributeAOChange.Discard(resourceItemId, field) }

    /**
     * Any BarSandboxFlag constant not put into this map makes discard throw when that flag is
     * passed.
     */
    private val SANDBOX_FLAG_TO_CHANGES = EnumMap<BarSandboxFlag, (Long) -> List<BarAttributeChange>>(BarSandboxFlag::class.java).apply {
      put(BarSandboxFlag.START_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.ManualStartField))
      put(BarSandboxFlag.FINISH_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.ManualFinishField))
      put(BarSandboxFlag.MILESTONE_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.MilestoneDateField))
      put(BarSandboxFlag.LEVELING_PRIORITY_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.LevelingPriorityField))
      put(BarSandboxFlag.ESTIMATE_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.EstimateField))
      put(BarSandboxFlag.FIXED_DURATION_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.DurationField))
      put(BarSandboxFlag.AUTO_SCHEDULED_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.AutoScheduledField))
      // A sprint is discarded together with its rapid view id, so this flag produces two changes.
      put(BarSandboxFlag.SPRINT_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.SprintIdField, BarAttributeFieldToUpdate.RapidViewIdField))
      put(BarSandboxFlag.MAX_UNITS_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.MaxCapacityField))
      put(BarSandboxFlag.RESOURCE_SANDBOXED, aoChanges(BarAttributeFieldToUpdate.ResourceItemIdField))
      // Leveling delay has no BarAttributeFieldToUpdate, so its Discard is built directly instead
      // of through aoChanges.
      put(BarSandboxFlag.LEVELING_DELAY_SANDBOXED, { rowId : Long -> listOf(LevelingDelayAOChange.Discard(rowId)) })
    }

    /**
     * Values return one AttributeChange rather than a list, matching the map call in
     * discardResourceSettings.
     */
    private val RESOURCE_SETTINGS_FLAG_TO_CHANGES = EnumMap<ResourceSandboxFlag, (ItemIdentity) -> AttributeChange>(ResourceSandboxFlag::class.java).apply {
      put(ResourceSandboxFlag.WORK_CALENDAR_ID_SANDBOXED, aoResource(ResourceAttributeFieldToUpdate.CalendarField))
      put(ResourceSandboxFlag.ZONE_ID_SANDBOXED, aoResource(ResourceAttributeFieldToUpdate.ZoneField))
      put(ResourceSandboxFlag.CAPACITY_SANDBOXED, aoResource(ResourceAttributeFieldToUpdate.DefaultCapacityField))
      put(ResourceSandboxFlag.AVAILABILITY_SANDBOXED, aoResource(ResourceAttributeFieldToUpdate.AvailabilityField))
    }
  }
}
