/*
 * Converts a REST leveling request into an apply or clear request holding the user, the parsed
 * resource identities and the leveling options, logging resources that fail to parse.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.rest.RestApplyResourceLevelingRequest
import com.almworks.structure.gantt.rest.RestClearResourceLevelingRequest
import com.almworks.structure.gantt.rest.RestResourceLevelingRequest
import com.atlassian.jira.user.ApplicationUser
import java.text.ParseException

sealed class ResourceLevelingRequest(
    val user: ApplicationUser,
    val resources: List<ItemIdentity>,
    val options: LevelingOptions
) {
    companion object {
        private val logger by logger()
        /**
         * Used as an expression, the when has to be exhaustive over the REST request types; both
         * branches build their request the same way.
         */
        fun of(request: RestResourceLevelingRequest, user: ApplicationUser, ganttId: Long): ResourceLevelingRequest =
            when (request) {
                is RestApplyResourceLevelingRequest -> {
                    ApplyResourceLevelingRequest(
                        user,
                        parseResources(request.resources, ganttId),
                        LevelingOptions.of(request.options)
                    )
                }

                is RestClearResourceLevelingRequest -> {
                    ClearResourceLevelingRequest(
                        user,
                        parseResources(request.resources, ganttId),
                        LevelingOptions.of(request.options)
                    )
                }
            }

        /**
         * Unparseable entries are logged with the gantt id and dropped, so the list can shrink; if
         * every entry fails it becomes empty, which barShouldBeLeveled treats as no resource
         * filter.
         */
        private fun parseResources(resources: List<String>, ganttId: Long): List<ItemIdentity> =
            resources.mapNotNull {
                try {
                    ItemIdentity.parse(it)
                } catch (e: ParseException) {
                    logger.warn("Gantt id: $ganttId; Failed to parse resource: ${e.message}")
                    null
                }
            }
    }
}
