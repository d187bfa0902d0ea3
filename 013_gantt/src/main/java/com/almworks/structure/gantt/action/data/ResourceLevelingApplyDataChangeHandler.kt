/*
 * Applies resource leveling to an existing Gantt chart and records an effect pair that lets the
 * change be reversed. The change's start date becomes epoch milliseconds at midnight in the
 * current user's zone. That value goes into a request together with the resources, the options and
 * the raw start date, and the request is passed to the leveling manager. The forward effect is
 * stored against the incoming change and the inverse effect against the change data the manager
 * returns.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.leveling.ApplyResourceLevelingRequest
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal

class ResourceLevelingApplyDataChangeHandler (
  val ganttManager: GanttManager,
  val resourceLevelingManager: ResourceLevelingManagerInternal,
  val zoneProvider: CurrentUserZoneProvider,
  val rowManager: RowManager,
  val forestService: ForestService,
  val pluginHelper: StructurePluginHelper
) : AttributeChangeHandler<ResourceLevelingDataChange.Apply, ResourceLevelingDataChange, AppliedEffectBatch> {

  override val changeType = ResourceLevelingDataChange.Apply::class

  override suspend fun handle(
    change: ResourceLevelingDataChange.Apply,
    context: AttributeChangeContext<AppliedEffectBatch>
  ): com.almworks.structure.gantt.services.Result<ResourceLevelingDataChange> {
    // The chart is resolved from the context's id before any leveling work starts.
    val gantt = ganttManager.getExistingGantt(context.ganttId)
    val levelingStart = levelingStartTimestamp(change.startDate, zoneProvider.getCurrentUserZone())
    val request = ApplyResourceLevelingRequest(change.resources, levelingStart, change.options, change.startDate)
    // The lambda destructures the manager's outcome into the resulting change data and a pair of
    // straight and inverse effects.
    return resourceLevelingManager.requestLeveling(gantt, request, context.service).flatMap { (changeData, effectPair) ->
      context.recordEffectPair(
        GanttActionEffectPair(
          GanttChangeEffect(change, effectPair.straight),
          GanttChangeEffect(changeData, effectPair.inverse)
        )
      )
      // The manager's change data, not the incoming change, becomes the result, matching the data
      // paired with the inverse effect.
      com.almworks.structure.gantt.services.Result.success(changeData)
    }
  }

}
