/*
 * Clears resource leveling for the given resources on an existing Gantt chart. The change's start
 * date is converted to epoch milliseconds in the current user's zone. The manager's outcome is
 * recorded as a pair of effects so the change can be reversed: the incoming Clear change goes with
 * the straight effect, and the returned change data goes with the inverse one.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.leveling.ClearResourceLevelingRequest
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal

/**
 * Handles a Clear change for resource leveling through the same manager call as Apply, but without
 * options.
 */
class ResourceLevelingClearDataChangeHandler (
  val ganttManager: GanttManager,
  val resourceLevelingManager: ResourceLevelingManagerInternal,
  val zoneProvider: CurrentUserZoneProvider,
  val forestService: ForestService,
  val rowManager: RowManager,
  val pluginHelper: StructurePluginHelper
) : AttributeChangeHandler<ResourceLevelingDataChange.Clear, ResourceLevelingDataChange, AppliedEffectBatch> {

  /**
   * changeType names the Clear subtype that this handler accepts.
   */
  override val changeType = ResourceLevelingDataChange.Clear::class

  override suspend fun handle(
    change: ResourceLevelingDataChange.Clear,
    context: AttributeChangeContext<AppliedEffectBatch>
  ): com.almworks.structure.gantt.services.Result<ResourceLevelingDataChange> {
    val gantt = ganttManager.getExistingGantt(context.ganttId)
    // Unlike the Apply request, this one carries only the millisecond start and not the raw start
    // date. A date that CalendarUtils cannot convert yields a start of 0.
    val request = ClearResourceLevelingRequest(change.resources, levelingStartTimestamp(change.startDate, zoneProvider.getCurrentUserZone()))
    return resourceLevelingManager.requestLeveling(gantt, request, context.service).flatMap { (changeData, effectPair) ->
      context.recordEffectPair(
        GanttActionEffectPair(
          GanttChangeEffect(change, effectPair.straight),
          GanttChangeEffect(changeData, effectPair.inverse)
        )
      )
      // The result is the manager's change data, which is also the data recorded with the inverse
      // effect.
      com.almworks.structure.gantt.services.Result.success(changeData)
    }
  }

}
