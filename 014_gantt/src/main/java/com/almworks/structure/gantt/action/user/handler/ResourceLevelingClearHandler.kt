/*
 * Clears resource leveling for a gantt when a user asks for it. It has the same feature-flag guard
 * and resource parsing as the apply handler. It then calls clear on the context's leveling change
 * factory with only the parsed ids and the start date, and no leveling options.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.ResourceLevelingClearChange
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures

class ResourceLevelingClearHandler(private val ganttFeatures: GanttFeatures) :
    UserActionHandler<ResourceLevelingClearChange> {
    private val logger by logger()

    override val actionType = ResourceLevelingClearChange::class

    override suspend fun handle(
        userAction: ResourceLevelingClearChange,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        // A disabled feature returns a localized failure before any parsing, and no change is
        // produced.
        if (!ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)) {
            logger.debug { "Leveling is disabled. GanttId: ${context.ganttId}" }
            return Result.fail(
                Result.ErrorType.UPDATE_FAILURE,
                context.i18n.getText("s.gantt.change.leveling.failed.disabled")
            )
        }
        with(userAction) {
            // Malformed resource strings are logged and skipped, so clear may get fewer ids than
            // the user sent, or none.
            val resourceIds = parseResources(resources) {
                logger.info("Gantt id: ${context.ganttId}; Failed to parse resource: ${it.message}")
            }

            return context.resourceLevelingChangeFactory.clear(resourceIds, startDate).toResult()
        }
    }
}
