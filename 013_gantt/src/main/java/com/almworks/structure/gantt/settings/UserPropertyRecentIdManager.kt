package com.almworks.structure.gantt.settings

import com.almworks.jira.structure.api.auth.StructureAuth
import com.atlassian.jira.user.UserPropertyManager

/**
 * The recently used ids of the current user, one list per [RecentEntityType], most recent first, kept
 * in the user's properties (`structure.gantt.recent.<entityKey>`, ids joined by commas) and cut to
 * the type's [RecentEntityType.maxEntities]. An anonymous user has no recent ids.
 */
class UserPropertyRecentIdManager(private val userPropertyManager: UserPropertyManager) : RecentIdManager {
    override fun getRecent(type: RecentEntityType): LongArray = read(type)?.toLongArray() ?: LongArray(0)

    override fun makeRecent(id: Long, type: RecentEntityType) {
        // Only a missing user gives null here, and then nothing is written. A user with no
        // property yet reads as an empty list and is still written to.
        val ids = read(type) ?: return
        // The id moves to the front and any older copy is dropped. For example, with [5, 3, 9],
        // max 2 and id 3, the result is [3, 5].
        write(type, (listOf(id) + ids.filter { it != id }).take(type.maxEntities))
    }

    override fun removeRecent(id: Long, type: RecentEntityType) {
        val ids = read(type) ?: return
        // The property is written only when the id was in the list.
        if (id in ids) write(type, ids.filter { it != id })
    }

    private fun read(type: RecentEntityType): List<Long>? {
        val user = StructureAuth.getUser() ?: return null
        val text = userPropertyManager.getPropertySet(user).getString(key(type)) ?: return emptyList()
        // Blank or non-numeric pieces are skipped, so an empty property gives no ids rather than
        // an error.
        return text.split(',').mapNotNull { it.trim().toLongOrNull() }
    }

    private fun write(type: RecentEntityType, ids: List<Long>) {
        val user = StructureAuth.getUser() ?: return
        userPropertyManager.getPropertySet(user).setString(key(type), ids.joinToString(","))
    }

    private fun key(type: RecentEntityType) = "structure.gantt.recent.${type.entityKey}"
}
