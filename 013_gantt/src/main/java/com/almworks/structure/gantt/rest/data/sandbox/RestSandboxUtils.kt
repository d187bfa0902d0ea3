/*
 * Converts a sandbox into REST payloads: a positional array for detailed listings and a compact
 * id-and-name object. Creator details and an avatar URL are looked up from the sandbox's creator
 * key.
 */
package com.almworks.structure.gantt.rest.data.sandbox

import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.util.CommonUtil
import com.almworks.structure.gantt.sandbox.Sandbox
import com.atlassian.jira.datetime.DateTimeFormatter
import com.atlassian.sal.api.user.UserManager
import com.atlassian.sal.api.user.UserProfile
import java.util.Date

/**
 * Values are positional, so inserting or reordering entries shifts every later index. updatedAt is
 * sent both formatted and as the raw number. Username and display name are null when the creator
 * key finds no user.
 */
fun toRestArray(userManager: UserManager, sandbox: Sandbox, recentIndex: Int, editable: Boolean, formatter: DateTimeFormatter): Array<Any?> {
    val user = StructureUtil.getUserByKey(sandbox.creator)
    val profile = userManager.getUserProfile(user?.username)
    return arrayOf(
            sandbox.id,
            sandbox.originalGanttId,
            sandbox.name,
            sandbox.description,
            sandbox.createdAt,
            sandbox.creator,
            formatter.format(Date(sandbox.updatedAt)),
            sandbox.updatedAt,
            sandbox.changeCounter,
            user?.username,
            user?.displayName,
            profile.avatarUrl(),
            recentIndex,
            editable)
}

fun toRest(sandbox: Sandbox) = RestSandbox(sandbox.id, sandbox.name)

/**
 * Falls back to the anonymous avatar at the base URL when the profile or its picture URI is null.
 */
fun UserProfile?.avatarUrl(): String {
    var url = this?.profilePictureUri?.toString()
    if (url == null) {
        url = CommonUtil.getAnonymousAvatarUrl(StructureUtil.getBaseUrl())
    }
    return url
}
