/*
 * Applies a resource-aware scheduling change to one row by writing its new start, finish and
 * milestone values through the injected update function. For each of the three fields it checks
 * whether the change type calls for a write, and whether the row's scheduling settings give that
 * field a spec; if a needed field has none, it fails with a localized error before writing
 * anything. Each write is paired with a rollback that writes the old value back. The pairs go to
 * ChainedApplier in start, finish, milestone order, and a successful chain is reduced to a success
 * carrying no change.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.estimate.AttributeValuesProvider
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import org.apache.commons.lang3.Validate
import org.slf4j.Logger
import java.time.LocalDateTime
import java.time.ZoneId

private const val MANUAL_NOT_CONFIGURED_KEY = "s.gantt.update.manual-cf-not-configured"
private const val START = "start"
private const val FINISH = "finish"
private const val MILESTONE_DATE = "deadline"

/**
 * The update function gets the row, the value to write, the target field, the value being
 * replaced, the view and resource zones, a field label, and the two trimming flags.
 */
class ExternalSchedulingChangeApplier(
    private val i18n: I18n,
    private val config: Config<*>,
    private val attributeValuesProvider: AttributeValuesProvider,
    private val update: suspend (
        rowId: Long, newTime: LocalDateTime?, field: SchedulingField, prev: LocalDateTime?,
        viewZoneId: ZoneId, resourceZoneId: ZoneId, fieldName: String, trimDownAllowed: Boolean,
        skipTrimming: Boolean
    ) -> Result<GanttChange>
) {
    private val logger: Logger = createLogger()

    suspend fun applySchedulingChange(change: ResourceAwareSchedulingChange): Result<GanttChange> {
        val rowId = change.rowId
        val state = change.newState
        val oldState = change.oldState
        val trimDownAllowed = change.isTrimDownAllowed

        val start = state.start
        val finish = state.finish
        val milestone = state.milestone

        val shouldUpdateStart = shouldUpdate(change.type, start, oldState.start)
        val shouldUpdateFinish = shouldUpdate(change.type, finish, oldState.finish)
        val shouldUpdateMilestone = shouldUpdate(change.type, milestone, oldState.milestone)

        val schedulingSettings = config.getSchedulingSettings(rowId)
        val startField = schedulingSettings.start
        val finishField = schedulingSettings.finish
        val milestoneDateField = schedulingSettings.milestone

        // A field counts as editable only when its scheduling setting has a spec.
        val startEditable = startField.spec != null
        val finishEditable = finishField.spec != null
        val milestoneDateEditable = milestoneDateField.spec != null

        // This is true when the row has no configured start or finish value but does have a
        // resolution-based finish.
        val resolutionFieldUsed = isUsingResolution(rowId, startEditable, finishEditable, schedulingSettings)

        // Trimming is skipped only for SET_FIELDS changes.
        val skipTrimming = change.type == SchedulingChangeType.SET_FIELDS
        // Because && binds tighter than ||, the resolution exemption covers only the finish term.
        // For example, if finish has no spec, the finish changed and the row uses the resolution
        // finish, the change is not rejected; the finish is simply not written, since
        // finishEditable is false.
        if (!startEditable && shouldUpdateStart || !finishEditable && shouldUpdateFinish && !resolutionFieldUsed ||
            !milestoneDateEditable && shouldUpdateMilestone
        ) {
            logger.debug(ExternalSchedulingChangeApplierApplySchedulingChangeClosure2)
            return Result.fail(
                Result.ErrorType.UPDATE_FAILURE,
                i18n.getText("s.gantt.update.manual-cf-not-configured")
            )
        }

        val viewZoneId = change.zoneId
        val resourceZoneId = change.resourceZone
        // Validate.notNull throws a NullPointerException with this message instead of letting a
        // null zone reach the update calls.
        Validate.notNull(resourceZoneId, "resource zone is null")

        // The list order, start then finish then milestone, is the order in which ChainedApplier
        // receives the steps.
        val actions = ArrayList<SuspendedChainElement>()
        if (startEditable && shouldUpdateStart) {
            actions += SuspendedChainElement(
                forward = { update(rowId, start, startField, oldState.start, viewZoneId, resourceZoneId, "start", trimDownAllowed, skipTrimming) },
                rollback = { update(rowId, oldState.start, startField, start, viewZoneId, resourceZoneId, "start", trimDownAllowed, skipTrimming) }
            )
        }
        if (finishEditable && shouldUpdateFinish) {
            actions += SuspendedChainElement(
                forward = { update(rowId, finish, finishField, oldState.finish, viewZoneId, resourceZoneId, "finish", trimDownAllowed, skipTrimming) },
                rollback = { update(rowId, oldState.finish, finishField, finish, viewZoneId, resourceZoneId, "finish", trimDownAllowed, skipTrimming) }
            )
        }
        if (milestoneDateEditable && shouldUpdateMilestone) {
            actions += SuspendedChainElement(
                forward = { update(rowId, milestone, milestoneDateField, oldState.milestone, viewZoneId, resourceZoneId, "deadline", trimDownAllowed, skipTrimming) },
                rollback = { update(rowId, oldState.milestone, milestoneDateField, milestone, viewZoneId, resourceZoneId, "deadline", trimDownAllowed, skipTrimming) }
            )
        }

        // The individual GanttChange results are discarded, so callers only learn whether the
        // chain succeeded.
        return ChainedApplier.apply(actions).flatMap(ExternalSchedulingChangeApplierApplySchedulingChangeClosure9)
    }

    /**
     * SET_FIELDS writes any non-null value, even one equal to the old value. CLEAR_FIELDS writes
     * only when a value was present and is now null. Any other type writes on any difference,
     * including a change to null: old 10:00 and new null gives true.
     */
    private fun shouldUpdate(changeType: SchedulingChangeType, newValue: LocalDateTime?, oldValue: LocalDateTime?): Boolean =
        when (changeType) {
            SchedulingChangeType.SET_FIELDS -> newValue != null
            SchedulingChangeType.CLEAR_FIELDS -> oldValue != null && newValue == null
            else -> newValue != oldValue
        }

    /**
     * The configured flags guard the lookups, so an unconfigured start or finish spec is never
     * queried and counts as unset.
     */
    private fun isUsingResolution(rowId: Long, configuredStart: Boolean, configuredFinish: Boolean, schedulingSettings: SchedulingSettings): Boolean {
        val start = schedulingSettings.start.spec
        val finish = schedulingSettings.finish.spec
        val resolutionFinish = schedulingSettings.resolutionFinish.spec

        val startSet = configuredStart && attributeValuesProvider.get(rowId, start) != null
        val finishSet = configuredFinish && attributeValuesProvider.get(rowId, finish) != null

        return !startSet && !finishSet && attributeValuesProvider.get(rowId, resolutionFinish) != null
    }
}
