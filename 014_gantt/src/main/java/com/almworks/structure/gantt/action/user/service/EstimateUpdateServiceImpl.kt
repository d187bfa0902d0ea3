/*
 * Turns a user's new estimate for a structure row into field updates. createEstimateDataChanges is
 * the entry point: it calls createEstimateChanges, which uses getEstimateType to choose the custom
 * estimate field, time tracking, or both. The chosen path builds pairs of an attribute spec and a
 * duration, and each pair is then formatted into one field change of a SequenceUpdate. Time spent
 * is read only when the time tracking path needs it. In sandbox mode the raw value is recorded as
 * an internal change without any of this resolution.
 */
package com.almworks.structure.gantt.action.user.service

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs.ORIGINAL_ESTIMATE
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs.REMAINING_ESTIMATE
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.util.TypeUtils
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.estimate.EstimateUpdateHelper
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.services.Result
import java.time.Duration

class EstimateUpdateServiceImpl(
        private val estimateProviderFactory: EstimateProviderFactory<*>,
        private val i18nProvider: I18nProvider,
        private val durationHelper: GanttDurationHelper,
        private val attributeValueProviderFactory: AttributeValueProviderFactory) : EstimateUpdateService {
    private val logger = createLogger()

    /**
     * Any spec other than the two time tracking specs counts as a custom estimate, which decides
     * which formatter a pair uses.
     */
    override fun isCustomEstimate(spec: AttributeSpec<*>) = spec != SharedAttributeSpecs.REMAINING_ESTIMATE && spec != SharedAttributeSpecs.ORIGINAL_ESTIMATE

    override suspend fun createEstimateDataChanges(
            rowId: Long,
            structureId: Long,
            estimate: Duration?,
            settings: EstimationSettings,
            context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        // Sandbox rows bypass validation and spec selection: the estimate is stored in
        // milliseconds (null passes through as null) and tagged ProbabilityError.LOW.
        if (context.isSandbox) {
            return context.internalChangeFactory.estimateChange(rowId, estimate?.toMillis()).toResult(ProbabilityError.LOW)
        }
        // Lazy, so attribute values are prepared only if a time tracking path reads timeSpent. A
        // missing provider or a missing value both count as zero time spent.
        val timeSpent = lazy {
            val valuesProvider = attributeValueProviderFactory.prepareEstimateAttributeValues(rowId, structureId)
            Duration.ofMillis(valuesProvider?.let { TypeUtils.nnl(it.get(rowId, SharedAttributeSpecs.TIME_SPENT)) } ?: 0L)
        }
        return createEstimateChanges(estimate, timeSpent, settings).let { changes ->
            if (changes.isValid) {
                val factory = context.externalChangeFactory
                // Each pair becomes one field change, kept in list order. Custom specs are
                // rendered by the configured converter, and time tracking specs by their whole
                // seconds.
                changes.result!!.fold(SequenceUpdate()) { updates, (spec, value) ->
                    updates.addChange(
                            factory.fieldChange(
                                    rowId,
                                    spec,
                                    if (isCustomEstimate(spec)) formatCustomEstimate(value, settings) else formatEstimate(value?.seconds),
                                    GanttAttribute.ESTIMATE
                            )
                    )
                }.let { Result.success(it) }
            } else {
                // A failed result carries no list, so casting only changes its declared type and
                // keeps its error.
                @Suppress("UNCHECKED_CAST")
                changes as Result<SequenceUpdate>
            }
        }
    }

    override fun createEstimateChanges(
            estimate: Duration?, timeSpent: Lazy<Duration>, settings: EstimationSettings): Result<List<Pair<AttributeSpec<*>, Duration?>>> {
        val result = when (getEstimateType(settings, estimate)) {
            EstimateChangeType.CUSTOM_FIELD ->
                createCEChanges(estimate, settings)
            EstimateChangeType.TIME_TRACKING ->
                createTTChanges(estimate, timeSpent.value, settings)
            EstimateChangeType.BOTH ->
                mergeResults(createCEChanges(estimate, settings), createTTChanges(estimate, timeSpent.value, settings))
        }
        return result
    }

    /**
     * Branch order matters: a null estimate with both sources enabled clears both before any
     * preference is checked. Example: both sources enabled, a 2h estimate and a preference for the
     * custom estimate give CUSTOM_FIELD. With neither source enabled, the else branch gives
     * TIME_TRACKING.
     */
    private fun getEstimateType(settings: EstimationSettings, estimate: Duration?): EstimateChangeType {
        val ceEnabled = settings.isCustomEstimateEnabled
        val ttEnabled = settings.isTimeTrackingEnabled
        return when {
            ceEnabled && ttEnabled && estimate == null ->
                EstimateChangeType.BOTH
            ceEnabled && ttEnabled && settings.shouldPreferCustomEstimate() ->
                EstimateChangeType.CUSTOM_FIELD
            ceEnabled && ttEnabled && !settings.shouldPreferCustomEstimate() ->
                EstimateChangeType.TIME_TRACKING
            ceEnabled -> EstimateChangeType.CUSTOM_FIELD
            else -> EstimateChangeType.TIME_TRACKING
        }
    }

    private fun createTTChanges(
            estimate: Duration?,
            timeSpent: Duration,
            settings: EstimationSettings
    ): Result<List<Pair<AttributeSpec<*>, Duration?>>> {
        val i18n = i18nProvider.forCurrentUser()
        val validator = EstimateUpdateHelper(i18n)
        // Validation runs before any pair is built. A failure with no error type is reported as
        // UPDATE_FAILURE.
        val res = validator.validateTimeTrackingUpdate(estimate, timeSpent, settings)
        if (!res.isValid) {
            return Result.fail(res.errorType ?: Result.ErrorType.UPDATE_FAILURE, res.error)
        }
        val useRemainingEstimate = settings.useTimeTrackingRemainingEstimate()
        val estimated = estimate?.seconds ?: 0L
        val spent = timeSpent.seconds
        val estimateUpdates = mutableListOf<Pair<AttributeSpec<*>, Duration?>>()
        // Three cases. Remaining-estimate mode writes the remaining estimate directly. Otherwise,
        // if time was already spent, the remaining estimate is the estimate minus the time spent.
        // Otherwise, with nothing spent, the original (and remaining) estimate is set.
        if (useRemainingEstimate) {
            // A null estimate in remaining-estimate mode clears the original estimate too, not
            // just the remaining one.
            if (estimate == null)
                estimateUpdates.addAll(setOriginalAndRemainingEstimate(estimate, settings))
            else
                estimateUpdates.add(REMAINING_ESTIMATE to estimate)
        } else if (spent > 0) {
            // Example: an estimate of 8h (28800s) with 3h spent (10800s) gives a remaining
            // estimate of 18000s, which is 5h. A null estimate counts as 0 here.
            val remainingEstimate = estimated - spent
            estimateUpdates.add(REMAINING_ESTIMATE to Duration.ofSeconds(remainingEstimate))
        } else {
            estimateUpdates.addAll(setOriginalAndRemainingEstimate(estimate, settings))
        }
        return Result.success(estimateUpdates)
    }

    private fun setOriginalAndRemainingEstimate(estimate: Duration?, settings: EstimationSettings): List<Pair<AttributeSpec<*>, Duration?>> {
        // Legacy mode sets only the original estimate. Otherwise both fields get the same value.
        return if (settings.legacyMode) { //only original estimate
            listOf(ORIGINAL_ESTIMATE to estimate)
        } else {
            listOf(ORIGINAL_ESTIMATE to estimate, REMAINING_ESTIMATE to estimate)
        }
    }

    private fun createCEChanges(
            newEstimate: Duration?,
            settings: EstimationSettings
    ): Result<List<Pair<AttributeSpec<*>, Duration?>>> {
        val estimateFormat = settings.readCustomEstimateFormat()
        // A missing spec is logged at debug level and returned as a failure with a localized
        // message, so the caller produces no field change.
        val spec = settings.readCustomEstimateSpec() ?: run {
            logger.debug { "Incorrect custom estimate configuration: spec is null" }
            return Result.fail(
                    Result.ErrorType.UPDATE_FAILURE,
                    i18nProvider.forCurrentUser().getText("s.gantt.config.custom-estimate-incorrect")
            )
        }
        // Casting to the configured format's value format gives the pair the spec type that
        // matches how the value will be rendered.
        val castedSpec = spec.`as`(estimateFormat.attributeValueFormat)

        return Result.success(listOf(castedSpec to newEstimate))
    }

    private fun formatCustomEstimate(
            newEstimate: Duration?,
            settings: EstimationSettings
    ): String {
        // The converter is chosen from both the settings and the format, so formatting must use
        // the same settings that selected the spec.
        return estimateProviderFactory.getCustomFieldDurationConverter(settings, settings.readCustomEstimateFormat())
                .toFieldValueAsString(newEstimate)
    }

    /**
     * Results are checked in argument order, and the first failure is returned as it is, dropping
     * changes already collected. On success the custom-estimate pairs come before the time
     * tracking pairs.
     */
    private fun mergeResults(vararg results: Result<List<Pair<AttributeSpec<*>, Duration?>>>): Result<List<Pair<AttributeSpec<*>, Duration?>>> {
        val changes = mutableListOf<Pair<AttributeSpec<*>, Duration?>>()
        for (result in results) {
            if (!result.isValid) {
                return result
            }
            changes.addAll(result.result ?: emptyList())
        }
        return Result.success(changes)
    }

    /**
     * Zero seconds becomes the literal "0". Null and every nonzero value go to formatSeconds.
     */
    private fun formatEstimate(remainingEstimate: Long?): String {
        return if (remainingEstimate != 0L) {
            durationHelper.formatSeconds(remainingEstimate)
        } else {
            "0"
        }
    }
}
