/*
 * Routes a user's edit of a row's leveling priority either to the gantt's own storage or to a Jira
 * field. Either way, the single resulting change is wrapped in a SequenceUpdate. handle reads the
 * row's scheduling settings and rejects a priority spec that the validator treats as rank,
 * returning a localized UPDATE_FAILURE. Otherwise it picks the path from the spec and the context.
 * The two change methods only build the change from the matching factory and return it as a
 * success.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.data.ExternalChangeFactory
import com.almworks.structure.gantt.action.data.InternalChangeFactory
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.LevelingPriorityChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.attributes.isExistingFieldSpec
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.Result.ErrorType.UPDATE_FAILURE

class LevelingPriorityActionHandler(private val attributeSpecValidator: AttributeSpecValidator,
                                    private val doubleConverter: DoubleConverter
) :
    UserActionHandler<LevelingPriorityChangeAction> {

    private val logger = createLogger()

    override val actionType = LevelingPriorityChangeAction::class

    override suspend fun handle(userAction: LevelingPriorityChangeAction, context: UserActionContext<*, *>):
        Result<SequenceUpdate> {
        val linkSpecs = context.config.getSchedulingSettings(userAction.rowId)

        val spec = linkSpecs.getLevelingPrioritySpec()
        //if the user wants to edit a leveling priority that is linked to rank
        if (spec != null && attributeSpecValidator.isRankSpec(spec)) {
            logger.debug { "Agile Rank leveling priority cannot be edited" }
            return Result.fail(UPDATE_FAILURE, context.i18n.getText("s.gantt.change.leveling-priority.rank.cannot-update"))
        }
        // Internal storage wins if any of these hold: no spec, a sandbox context, the spec id
        // "forestIndexPriority", or a spec that isn't an existing field. For example, a sandbox
        // with an existing numeric field spec still writes internally; only a non-sandbox,
        // existing, non-rank field reaches the Jira path.
        return if (spec == null || context.isSandbox || spec.id == "forestIndexPriority" ||
            !attributeSpecValidator.isExistingFieldSpec(spec))
            changeGanttStorageAttribute(userAction, context.internalChangeFactory)
        else
            changeJiraField(spec.`as`(ValueFormat.NUMBER), userAction, context.externalChangeFactory)
    }

    suspend fun changeJiraField(spec: AttributeSpec<Number>,
                                action: LevelingPriorityChangeAction,
                                changeFactory: ExternalChangeFactory):
        Result<SequenceUpdate> {
        val newValue = doubleConverter.getString(action.levelingPriority?.toDouble())
        val change = changeFactory.fieldChange(action.rowId, spec, newValue, GanttAttribute.LEVELING_PRIORITY)
        return Result.success(SequenceUpdate.of(change))
    }

    suspend fun changeGanttStorageAttribute(
        action: LevelingPriorityChangeAction, changeFactory: InternalChangeFactory): Result<SequenceUpdate> {
        // The priority is handed over unconverted, including null.
        val change = changeFactory.levelingPriorityChange(action.rowId, action.levelingPriority)
        return Result.success(SequenceUpdate.of(change))
    }

}
