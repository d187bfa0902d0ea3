/*
 * Applies resource leveling to a gantt when a user asks for it. The handler checks the
 * resource-leveling feature flag first. It then parses the action's resource strings into item
 * identities and passes them, the options built by LevelingOptions.of and the start date to the
 * context's leveling change factory. The factory's answer is converted into the result.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.ResourceLevelingApplyChange
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.leveling.LevelingOptions
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures

class ResourceLevelingApplyHandler(private val ganttFeatures: GanttFeatures) :
    UserActionHandler<ResourceLevelingApplyChange> {
    private val logger by logger()

    override val actionType = ResourceLevelingApplyChange::class

    override suspend fun handle(
        userAction: ResourceLevelingApplyChange,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        // The flag is checked before anything is parsed, so a disabled feature returns a localized
        // failure and the factory is never called.
        if (!ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)) {
            logger.debug { "Leveling is disabled. GanttId: ${context.ganttId}" }
            return Result.fail(
                Result.ErrorType.UPDATE_FAILURE,
                context.i18n.getText("s.gantt.change.leveling.failed.disabled")
            )
        }
        with(userAction) {
            // Entries that fail to parse are logged at info level and dropped. For example, three
            // strings with one malformed entry reach the factory as two ids.
            val resourceIds = parseResources(resources) {
                logger.info("Gantt id: ${context.ganttId}; Failed to parse resource: ${it.message}")
            }
            return context.resourceLevelingChangeFactory.apply(resourceIds, LevelingOptions.of(options), startDate).toResult()
        }
    }
}
