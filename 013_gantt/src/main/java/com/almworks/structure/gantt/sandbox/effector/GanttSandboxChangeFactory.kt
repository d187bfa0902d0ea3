/*
 * Routes each bar sandbox flag to the sandboxed field that handles it, and leaves change creation
 * to that field. The flag-to-field map is built once per instance, and the estimate service and
 * agile integration passed to the constructor are handed to the fields that need them.
 * createChanges looks up the flag and delegates to its field. requiredAttributes merges the
 * attribute specs that every field needs.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.action.user.service.EstimateUpdateService
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.InternalBarAttributes

class GanttSandboxChangeFactory(
  estimateService: EstimateUpdateService,
  greenHopperIntegration: GreenHopperIntegration
) : SandboxChangeFactory {

  /**
   * Returns null when the flag has no entry in the map. Otherwise it returns whatever the matching
   * field produces from the bar attributes and context.
   */
  override fun createChanges(
    attributes: InternalBarAttributes,
    sandboxFlag: BarSandboxFlag,
    ctx: SandboxChangeContext
  ): List<SandboxBarChange<*>>? =
    forFlag(sandboxFlag)?.createChanges(attributes, ctx)

  // union of the attributes required by all sandboxed fields
  override fun requiredAttributes(): Set<AttributeSpec<*>> =
    fieldsByFlagType.values.asSequence()
      .map(SandboxedField<*>::requiredAttributes)
      .reduce { a, b -> a + b }

  private fun forFlag(sandboxFlag: BarSandboxFlag) = fieldsByFlagType[sandboxFlag]

  /**
   * Ten flags map to one field each. Estimate and Sprint are the only fields constructed here, and
   * they take the constructor's services.
   */
  private val fieldsByFlagType: Map<BarSandboxFlag, SandboxedField<*>> =
    mapOf(
      BarSandboxFlag.START_SANDBOXED to SandboxedField.ManualStart,
      BarSandboxFlag.FINISH_SANDBOXED to SandboxedField.ManualFinish,
      BarSandboxFlag.FIXED_DURATION_SANDBOXED to SandboxedField.FixedDuration,
      BarSandboxFlag.ESTIMATE_SANDBOXED to SandboxedField.Estimate(estimateService),
      BarSandboxFlag.MAX_UNITS_SANDBOXED to SandboxedField.MaxUnits,
      BarSandboxFlag.LEVELING_PRIORITY_SANDBOXED to SandboxedField.LevelingPriority,
      BarSandboxFlag.MILESTONE_SANDBOXED to SandboxedField.ManualMilestone,
      BarSandboxFlag.RESOURCE_SANDBOXED to SandboxedField.Resource,
      BarSandboxFlag.AUTO_SCHEDULED_SANDBOXED to SandboxedField.AutoSchedule,
      BarSandboxFlag.SPRINT_SANDBOXED to SandboxedField.Sprint(greenHopperIntegration)
    )
}
