package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.resources.ResourceAttributeChange
import com.almworks.structure.gantt.resources.db.ResourceAvailabilityDbDto
import com.almworks.structure.gantt.util.JsonUtil

/**
 * Writes the runnable resource setting changes to the gantt and returns the [StoredEffect] that
 * restores the previous settings (a cleared setting as "null", as the provider reads it).
 */
internal class SandboxResourceSettingsEffectProviderResolveEffectResponseClosure(
  private val ganttId: Long,
  private val itemId: ItemIdentity,
  private val updateSet: UpdateSet<ResourceAttributeChange>,
  private val provider: SandboxResourceSettingsEffectProvider
) : () -> StoredEffect {
  override fun invoke(): StoredEffect {
    // updateOrCreate returns the values from before the update. Those, not the new ones, go into
    // the effect so it can restore them.
    val oldValues = provider.attributeProvider.updateOrCreate(ganttId, itemId, updateSet.runnableUpdates())
    val builder = StoredEffect.Builder(SandboxResourceSettingsEffectProvider.EFFECT_PROVIDER_KEY)
      .setParameter("ganttId", ganttId)
      .setParameter("itemId", itemId.toString())
    // Only the settings in oldValues get a parameter. The restore leaves all other settings
    // untouched.
    oldValues.forEach {
      // The string template turns a null zone, calendar or capacity into the text "null", which
      // the provider reads as a cleared setting. Availability writes "null" explicitly for the
      // same reason.
      when (it) {
        is ResourceAttributeChange.Zone -> builder.setParameter(SandboxResourceSettingsEffectProvider.PARAM_ZONE_ID, "${it.zoneId?.id}")
        is ResourceAttributeChange.Calendar -> builder.setParameter(SandboxResourceSettingsEffectProvider.PARAM_WORK_CALENDAR_ID, "${it.calendarId}")
        is ResourceAttributeChange.DefaultCapacity -> builder.setParameter(SandboxResourceSettingsEffectProvider.PARAM_CAPACITY, "${it.defaultCapacity}")
        is ResourceAttributeChange.Availability -> builder.setParameter(SandboxResourceSettingsEffectProvider.PARAM_AVAILABILITY,
          it.availability?.let { availability -> JsonUtil.toJson(ResourceAvailabilityDbDto.fromModel(availability)) } ?: "null")
      }
    }
    return builder.build()
  }
}
