/*
 * Renders a bar's resource as plain text: the user's display name, or the key if the name is null,
 * otherwise the resource id as passed in.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper
import com.atlassian.jira.user.ApplicationUser

class ResourceTextAttributeLoader(ganttId: Long, specParams: SpecParams,
                                  config: Config<*>,
                                  rowMapperFactory: RowMapperFactory, barMapper: GanttBarMapper)
    : ResourceAttributeLoader(ganttId, GanttAttributeSpecs.RESOURCE_TEXT_SPEC, specParams, config, rowMapperFactory, barMapper) {

    override fun getGanttValue(resourceId: String?, user: ApplicationUser?): String? {
        if (user != null) {
            val displayName = user.displayName ?: user.key
            // If both name and key are null, the resource id is returned even though a user
            // exists.
            if (displayName != null) return displayName
        }
        return resourceId
    }
}
