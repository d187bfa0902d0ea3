/*
 * Pairs a leveling request with its requesting user; tryAcquire destructures it as (user,
 * request).
 */
package com.almworks.structure.gantt.leveling

import com.atlassian.jira.user.ApplicationUser

data class LevelingRequestWithUser<R : ResourceLevelingRequest>(val user: ApplicationUser, val request: R)
