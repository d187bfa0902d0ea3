package com.almworks.structure.gantt.action.user.service

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.services.Result
import java.time.Duration
import kotlin.Lazy
import kotlin.Pair

/**
 * Builds estimate changes for a row; where both are configured, custom fields take priority over
 * time tracking fields.
 */
interface EstimateUpdateService {
    /**
     * Calculates estimate and time spend attributes and create [SequenceUpdate] with required changes.
     * Custom fields have priority over time tracking fields.
     */
    suspend fun createEstimateDataChanges(
        rowId: Long,
        structureId: Long,
        estimate: Duration?,
        settings: EstimationSettings,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate>

    /**
     * Returns a list of AttributeSpec instances and corresponding values.
     * For each returned list entry a sync provider is generated and cause
     * a change of the JIRA custom field.
     *
     * Custom fields have priority over time tracking (WORKING_HOURS) mode.
     *
     * It shouldn't normally return an empty list. Otherwise it is not possible to generate a change to JIRA.
     */
    fun createEstimateChanges(
        estimate: Duration?, timeSpent: Lazy<Duration>, settings: EstimationSettings
    ): Result<List<Pair<AttributeSpec<*>, Duration?>>>

    /**
     * Tells whether the given spec is the custom estimate field rather than a time tracking
     * attribute.
     */
    fun isCustomEstimate(spec: AttributeSpec<*>): Boolean
}
