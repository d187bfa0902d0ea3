/*
 * Turns a user's edit of a row's fixed duration into a one-change SequenceUpdate wrapped in a
 * Result. updateDuration picks the target. In sandbox mode, or when the configured fixed-duration
 * spec is not an existing field, the value goes to Gantt storage through the internal change
 * factory. Otherwise it is adjusted, formatted by a field converter and written as an external
 * field change. Only the storage path validates the value, and it rejects negative durations.
 */
package com.almworks.structure.gantt.action.user.service

import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.data.ExternalChangeFactory
import com.almworks.structure.gantt.action.data.InternalChangeFactory
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.attributes.isExistingFieldSpec
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import java.time.Duration

class DurationUpdateServiceImpl(
    private val estimateProviderFactory: EstimateProviderFactory<*>,
    private val attributeSpecValidator: AttributeSpecValidator
) : DurationUpdateService {
    private val logger = createLogger()

    override suspend fun updateDuration(
        rowId: Long,
        duration: Duration?,
        settings: EstimationSettings,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {

        // Sandbox edits always go to internal storage, whatever the settings say. Outside the
        // sandbox, the choice depends only on whether the fixed-duration spec is an existing
        // field.
        return if (context.isSandbox) {
            changeGanttStorageAttribute(rowId, duration, context.internalChangeFactory)
        } else {
            if (fixedDurationIsExistingField(settings)) {
                changeJiraField(rowId, duration, settings, context.externalChangeFactory)
            } else {
                changeGanttStorageAttribute(rowId, duration, context.internalChangeFactory)
            }
        }
    }

    private suspend fun changeJiraField(rowId: Long, duration: Duration?, settings: EstimationSettings, factory: ExternalChangeFactory): Result<SequenceUpdate> {
        // With no fixed-duration spec configured, this returns success with an empty
        // SequenceUpdate, so nothing changes and no error is reported.
        val fixedDurationSpec = settings.readFixedDurationSpec() ?: return Result.success(SequenceUpdate())
        val provider = estimateProviderFactory.createFixedDurationProvider(settings)
        // The provider's adjusted value, not the raw input, is what gets formatted and written to
        // the field.
        val adjustedToMin = provider.adjustDuration(duration)

        // The converter is picked from the settings and the stored format, and it renders the
        // duration as the field's string value.
        val converter = estimateProviderFactory.getCustomFieldDurationConverter(settings, settings.readFixedDurationFormat())
        val fixedDurationStringRepresentation = converter.toFieldValueAsString(adjustedToMin)
        return Result.success(SequenceUpdate.of(factory.fieldChange(rowId, fixedDurationSpec, fixedDurationStringRepresentation, GanttAttribute.FIXED_DURATION)))
    }

    private suspend fun changeGanttStorageAttribute(
        rowId: Long,
        duration: Duration?,
        factory: InternalChangeFactory
    ): Result<SequenceUpdate> {
        // if duration < 0 do not accept such update
        if (duration != null && duration.isNegative) {
            debug(logger) { "Duration validation failure: duration: $duration" }
            // A null duration passes this check and becomes a null change. For example,
            // Duration.ofSeconds(-1) fails here, while Duration.ZERO becomes 0 ms.
            return Result.fail(Result.ErrorType.UPDATE_FAILURE)
        }
        // convert duration to milliseconds
        val fixedDuration = duration?.toMillis()
        // create fixed duration change
        val fixedDurationChange = factory.fixedDurationChange(rowId, fixedDuration)
        return Result.success(SequenceUpdate.of(fixedDurationChange))
    }

    /**
     * The spec read from the settings may be null, and it is passed to the validator as it is.
     */
    private fun fixedDurationIsExistingField(estimationSettings: EstimationSettings): Boolean =
            attributeSpecValidator.isExistingFieldSpec(estimationSettings.readFixedDurationSpec())
}
