/*
 * A request to apply leveling that passes user, resources and options unchanged to its base
 * request.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.jira.user.ApplicationUser

class ApplyResourceLevelingRequest(
        user: ApplicationUser,
        resources: List<ItemIdentity>,
        options: LevelingOptions
) : ResourceLevelingRequest(user, resources, options)
