/*
 * Applies a leveling delay change to one gantt row. It resolves the row to a serialized gantt item
 * through that gantt's service provider, writes the delay through LevelingDelayIO, and records the
 * row's item with the ItemTracker. It then returns a change built from the value that the write
 * block yields. The sandbox Long.MIN_VALUE marker lets that result tell a cleared delay apart from
 * a missing one.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.config.GanttServiceProviderManager
import com.almworks.structure.gantt.leveling.LevelingDelayIO
import com.almworks.structure.gantt.leveling.updateValue
import com.almworks.structure.gantt.services.Result

import kotlin.reflect.KClass

class LevelingDelayAOChangeHandler(
    private val serviceProviderManager: GanttServiceProviderManager<*, *, *>,
    private val rowManager: RowManager,
    private val aoHelper: AOHelper,
    private val itemTracker: ItemTracker,
): AbstractChangeHandler<LevelingDelayAOChange>() {

    override val changeType: KClass<LevelingDelayAOChange> = LevelingDelayAOChange::class

    override suspend fun handle(change: LevelingDelayAOChange, context: AttributeChangeContext<AppliedEffectBatch>): Result<LevelingDelayAOChange> {
        val rowId = change.rowId
        // In a sandbox a cleared delay is stored as Long.MIN_VALUE instead of being removed
        val levelingDelay = change.value.let { if (context.isSandbox && change is LevelingDelayAOChange.Clear) Long.MIN_VALUE else it }
        val levelingDelayIO = LevelingDelayIO(context.ganttId, aoHelper)
        val serviceProvider = serviceProviderManager.getServiceProvider(context.ganttId)
        val ganttItem = serviceProvider.itemIdResolver.toGanttItem(rowId).serialize()
        // Whatever updateValue yields here becomes oldValue, and that value decides which change
        // this method returns.
        val oldValue = levelingDelayIO.update { it.updateValue(ganttItem, levelingDelay) }
        itemTracker.recordChange(rowManager.getRow(rowId).itemId)
        // A null oldValue maps to Discard, Long.MIN_VALUE maps to Clear, and any other value maps
        // to Update; for example, 3600 gives Update(rowId, 3600).
        return Result.success(
            if (oldValue == null) LevelingDelayAOChange.Discard(rowId)
            else if (oldValue == Long.MIN_VALUE) LevelingDelayAOChange.Clear(rowId)
            else LevelingDelayAOChange.Update(rowId, oldValue)
        )
    }
}
