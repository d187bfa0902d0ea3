/*
 * Validates and applies a user's edit of a row's maximum capacity. A non-null value must be
 * positive; null is accepted. The change then goes to internal storage, tagged
 * ProbabilityError.LOW, when the context is a sandbox or the row's max-capacity spec isn't an
 * existing field. Otherwise it goes to that Jira field. Finally, any change returned by
 * conflictChangeFactory.unignore for the row is appended, so the result holds one or two changes.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.ExternalChangeFactory
import com.almworks.structure.gantt.action.data.InternalChangeFactory
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.MaxCapacityChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.attributes.isExistingFieldSpec
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.Result.ErrorType.UPDATE_FAILURE
import kotlin.reflect.KClass

class MaxCapacityActionHandler(private val attributeSpecValidator: AttributeSpecValidator,
                               private val doubleConverter: DoubleConverter) :
    UserActionHandler<MaxCapacityChangeAction> {

    private val logger = createLogger()

    override val actionType: KClass<MaxCapacityChangeAction> = MaxCapacityChangeAction::class

    override suspend fun handle(userAction: MaxCapacityChangeAction, context: UserActionContext<*, *>):
        Result<SequenceUpdate> {
        val maxCapacity = userAction.maxCapacity
        // For example, 0 or -3 fails here with UPDATE_FAILURE and no message text, before settings
        // are read; null passes, so clearing the capacity is allowed.
        if (maxCapacity != null && maxCapacity <= 0) {
            logger.debug {"MaxCapacity validation failure: maxCapacity should be positive: $maxCapacity" }
            return Result.fail(UPDATE_FAILURE)
        }
        val schedulingSettings = context.config.getSchedulingSettings(userAction.rowId)
        val updates = SequenceUpdate()
        // isSandbox short-circuits, so a sandbox never consults the field spec.
        if (context.isSandbox || !maxCapacityIsExistingField(schedulingSettings)) {
            val change = changeGanttStorageAttribute(userAction, context.internalChangeFactory)
            updates.addChange(change, ProbabilityError.LOW)
        } else {
            // This branch is reached only when isExistingFieldSpec accepted maxCapacitySpec; the
            // !! throws if that spec is null.
            val change = changeJiraField(schedulingSettings.maxCapacitySpec!!, userAction, context.externalChangeFactory)
            updates.addChange(change)
        }
        // A null from unignore adds nothing; a non-null change is appended after the capacity
        // change, without a probability argument.
        context.conflictChangeFactory.unignore(userAction.rowId)?.let { updates.addChange(it) }

        return Result.success(updates)
    }

    private fun maxCapacityIsExistingField(schedulingSettings: SchedulingSettings) =
        attributeSpecValidator.isExistingFieldSpec(schedulingSettings.maxCapacitySpec)

    suspend fun changeJiraField(spec: AttributeSpec<Number>, userAction: MaxCapacityChangeAction,
                                changeFactory: ExternalChangeFactory):
    BarAttributeChange {
        // A null capacity is passed straight to the converter.
        val newValue = doubleConverter.getString(userAction.maxCapacity)
        return changeFactory.fieldChange(userAction.rowId, spec, newValue, GanttAttribute.MAX_CAPACITY)
    }

    /**
     * No positivity check happens here; callers that skip handle must validate the value
     * themselves.
     */
    suspend fun changeGanttStorageAttribute(
        userAction: MaxCapacityChangeAction, changeFactory: InternalChangeFactory): BarAttributeChange =
        changeFactory.maxCapacityChange(userAction.rowId, userAction.maxCapacity)
}
