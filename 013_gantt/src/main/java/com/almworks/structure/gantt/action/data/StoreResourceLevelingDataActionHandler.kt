/*
 * Stores resource leveling data by handing the store change to a delays updater built for that
 * change's gantt id. Whatever the updater returns is wrapped in a successful result, and any
 * exception it throws propagates to the caller.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.leveling.AOResourceLevelingDelaysUpdater
import com.almworks.structure.gantt.services.Result

internal class StoreResourceLevelingDataActionHandler(
    private val itemTracker: ItemTracker,
    private val aoHelper: AOHelper,
    private val idFactory: GanttIdFactory
) : AttributeChangeHandler<ResourceLevelingDataChange.Store, ResourceLevelingDataChange.Store, AppliedEffectBatch> {

    override val changeType = ResourceLevelingDataChange.Store::class

    override suspend fun handle(
        change: ResourceLevelingDataChange.Store,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): Result<ResourceLevelingDataChange.Store> {
        // A new updater is built on every call and scoped to change.ganttId, so no updater state
        // carries over between changes.
        val storedDelaysUpdater = AOResourceLevelingDelaysUpdater(change.ganttId, itemTracker, aoHelper, idFactory)
        return Result.success(storedDelaysUpdater.updateDelays(change))
    }
}
