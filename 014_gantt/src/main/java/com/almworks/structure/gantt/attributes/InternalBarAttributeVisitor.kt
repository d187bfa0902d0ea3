/*
 * Applies Gantt change objects to bar attributes kept in InternalBarAttributeStorage, acting as a
 * GanttChangeVisitor whose handlers return a Result or null. Each handler first checks the row's
 * settings or the change itself and may stop early. It then resolves the rowId to an item identity
 * and a gantt item id, and looks up the stored attributes. It either creates a record or updates
 * the one it found, and reports the item identity through recordChange. A null return means this
 * visitor stores nothing for the change, while invalid values produce a failed Result without
 * touching storage.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.identity.ItemIdentityProvider
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.BarLevelingPriorityChange
import com.almworks.structure.gantt.services.change.BarMaxCapacityChange
import com.almworks.structure.gantt.services.change.BarTypeChange
import com.almworks.structure.gantt.services.change.DurationChange
import com.almworks.structure.gantt.services.change.ForceAutoSchedulingChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.GanttChangeVisitor
import com.almworks.structure.gantt.services.change.ResourceAwareSchedulingChange
import com.almworks.structure.gantt.services.change.SchedulingChange
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.annotations.PublicApi
import org.slf4j.Logger

/**
 * The Attributes type parameter ties the visitor to one storage implementation. recordChange is
 * called after every create or update call, whatever Result that call returns.
 */
@PublicApi class InternalBarAttributeVisitor<Attributes : InternalBarAttributes>(
    private val config: Config<*>,
    private val idResolver: GanttItemIdResolver,
    private val attributeSpecValidator: AttributeSpecValidator,
    private val ganttFeatures: GanttFeatures,
    private val itemIdentityProvider: ItemIdentityProvider,
    private val storage: InternalBarAttributeStorage<Attributes>,
    private val recordChange: (ItemIdentity) -> Unit,
) : GanttChangeVisitor<Result<GanttChange>> {
    private val logger: Logger = createLogger()

    /**
     * Only milestone bars on non-issue items are written here. A manual schedule without a
     * milestone date, an issue item, or a missing or non-milestone record all return null.
     */
    override suspend fun visitResourceAwareSchedulingChange(change: ResourceAwareSchedulingChange): Result<GanttChange>? {
        val isManual = change.newState.hasManualSchedule()
        if (isManual && change.newState.milestone == null) {
            return null
        }

        val itemId = itemIdentityProvider.getItemId(change.rowId)
        if (CoreIdentities.isIssue(itemId)) {
            return null
        }

        val issueId = idResolver.toGanttItem(change.rowId)
        val attributes = storage.find(issueId)
        if (attributes == null || !BarType.isMilestone(attributes.type)) {
            return null
        }

        // Under auto scheduling the stored milestone time is 0. Under manual scheduling the
        // milestone is placed in change.zoneId, mapped through the row's milestone settings, and
        // stored as epoch milliseconds.
        val milestoneTime = when (isManual) {
            false -> 0L
            true -> {
                val settings = config.getSchedulingSettings(change.rowId)
                // The `!!` cannot fail here, because a manual state with a null milestone already
                // returned at the first check.
                val milestoneDate = change.newState.milestone!!.atZone(change.zoneId)
                settings.milestone.toAo(milestoneDate).toInstant().toEpochMilli()
            }
        }

        // This is reached only after every early return, so recording happens only when a
        // milestone write follows.
        recordChange(itemId)
        return storage.updateMilestoneDate(attributes, milestoneTime)
    }

    override suspend fun visitSchedulingChange(change: SchedulingChange): Result<GanttChange>? {
        // Any plain SchedulingChange that reaches this visitor throws, so callers must send the
        // resource-aware variant instead.
        throw RuntimeException("Plain scheduling changes are not supported. Expected resource-aware one")
    }

    override suspend fun visitBarTypeChange(change: BarTypeChange): Result<GanttChange>? {
        val itemId = itemIdentityProvider.getItemId(change.rowId)
        val issueId = idResolver.toGanttItem(change.rowId)
        val attributes = storage.find(issueId)
        // When no record exists yet, one is created carrying only the new bar type. Otherwise only
        // the type of the existing record is updated.
        val result = if (attributes == null) {
            storage.create(issueId, change.newBarType)
        } else {
            storage.updateType(attributes, change.newBarType)
        }
        recordChange(itemId)
        return result
    }

    override suspend fun visitBarMaxCapacityChange(change: BarMaxCapacityChange): Result<GanttChange>? {
        val settings = config.getSchedulingSettings(change.rowId)
        // When the max capacity spec names an existing field, nothing is stored in the internal
        // attributes and null is returned.
        if (maxCapacityIsExistingField(settings)) {
            return null
        }

        val newMaxCapacity = change.newValue

        // A null value is passed on to storage as is. Zero or negative values, for example 0 or
        // -2, are logged at debug level and fail with UPDATE_FAILURE before any lookup.
        if (newMaxCapacity != null && newMaxCapacity <= 0) {
            logger.debug(InternalBarAttributeVisitorVisitBarMaxCapacityChangeClosure2(newMaxCapacity))
            return Result.fail(Result.ErrorType.UPDATE_FAILURE)
        }

        val itemId = itemIdentityProvider.getItemId(change.rowId)
        val issueId = idResolver.toGanttItem(change.rowId)
        val attributes = storage.find(issueId)
        val result = if (attributes == null) {
            storage.create(issueId, maxCapacity = newMaxCapacity)
        } else {
            storage.updateMaxCapacity(attributes, newMaxCapacity)
        }
        recordChange(itemId)
        return result
    }

    override suspend fun visitSchedulingModeChange(change: ForceAutoSchedulingChange): Result<GanttChange>? {
        val itemId = itemIdentityProvider.getItemId(change.rowId)
        val issueId = idResolver.toGanttItem(change.rowId)
        val attributes = storage.find(issueId)
        // A missing record already means the item has no forced auto schedule, so switching it off
        // needs no write and records no change.
        if (attributes == null && !change.autoSchedule) {
            // nothing to change
            return Result.success(null)
        }
        // The create branch is reached only when autoSchedule is true, which is why the literal
        // true matches the requested mode.
        val result = if (attributes == null) {
            storage.create(issueId, autoSchedule = true)
        } else {
            storage.updateSchedulingMode(attributes, change.autoSchedule)
        }
        recordChange(itemId)
        return result
    }

    override suspend fun visitBarLevelingPriorityChange(change: BarLevelingPriorityChange): Result<GanttChange>? {
        val ganttSettings = config.getSchedulingSettings(change.rowId)
        // Returns null when leveling priority comes from an existing field, or when the
        // RESOURCE_LEVELING feature is disabled.
        if (levelingPriorityIsExistingField(ganttSettings) || !ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)) {
            return null
        }

        val newPriority = change.newValue
        val itemId = itemIdentityProvider.getItemId(change.rowId)
        val issueId = idResolver.toGanttItem(change.rowId)
        val attributes = storage.find(issueId)
        val result = if (attributes == null) {
            storage.create(issueId, levelingPriority = newPriority)
        } else {
            storage.updateLevelingPriority(attributes, newPriority)
        }
        recordChange(itemId)
        return result
    }

    override suspend fun visitDurationChange(change: DurationChange): Result<GanttChange>? {
        val rowId = change.rowId
        val settings = config.getEstimationSettings(rowId)
        // When the fixed duration spec names an existing field, the internal attributes are left
        // alone and null is returned.
        if (fixedDurationIsExistingField(settings)) {
            return null
        }

        val newDuration = change.newDuration

        // Zero is accepted and only negative durations fail. A null duration passes through
        // unchanged.
        if (newDuration != null && newDuration.isNegative) {
            logger.debug(InternalBarAttributeVisitorVisitDurationChangeClosure2(newDuration))
            return Result.fail(Result.ErrorType.UPDATE_FAILURE)
        }

        // A null duration stays null here. For example, a 90-minute duration becomes 5400000
        // milliseconds.
        val newDurationMillis = newDuration?.toMillis()

        val itemId = itemIdentityProvider.getItemId(rowId)
        val issueId = idResolver.toGanttItem(rowId)
        val attributes = storage.find(issueId)
        val result = if (attributes == null) {
            storage.create(issueId, fixedDuration = newDurationMillis)
        } else {
            storage.updateFixedDuration(attributes, newDurationMillis)
        }
        recordChange(itemId)
        return result
    }

    /**
     * This helper and the two below decide whether a value is read from an existing field spec.
     * The leveling priority helper uses its own validator method rather than isExistingFieldSpec.
     */
    private fun maxCapacityIsExistingField(schedulingSettings: SchedulingSettings): Boolean {
        val spec = schedulingSettings.maxCapacitySpec
        return attributeSpecValidator.isExistingFieldSpec(spec)
    }

    private fun fixedDurationIsExistingField(estimationSettings: EstimationSettings): Boolean {
        val spec = estimationSettings.readFixedDurationSpec()
        return attributeSpecValidator.isExistingFieldSpec(spec)
    }

    private fun levelingPriorityIsExistingField(schedulingSettings: SchedulingSettings): Boolean {
        val spec = schedulingSettings.getLevelingPrioritySpec()
        return attributeSpecValidator.isExistingLevelingPriorityFieldSpec(spec)
    }
}
