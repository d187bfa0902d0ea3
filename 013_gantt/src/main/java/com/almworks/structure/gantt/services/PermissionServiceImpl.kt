/*
 * Answers permission questions for Gantt charts by delegating to the Structure plugin's structure
 * manager and plugin helper, and to the Gantt manager to find a chart's structure. Structure-level
 * access is translated into Gantt permission levels, while per-user capabilities are collected
 * into an enum set.
 */
package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.permissions.CoreAppPermissions
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel
import com.atlassian.jira.permission.GlobalPermissionKey
import java.util.EnumSet

class PermissionServiceImpl(
    private val structureManager: StructureManager,
    private val pluginHelper: StructurePluginHelper,
    private val ganttManager: GanttManager
) : PermissionService {
    override fun getPermissionLevel(structureId: Long): GanttPermissionLevel =
        structureManager.getStructurePermission(structureId).toGanttPermission()

    /**
     * Each check below adds its flag on its own, so the result can hold any combination of the
     * three, including none.
     */
    override fun getUserPermissions(): EnumSet<UserPermission> {
        val user = StructureAuth.getUser()

        // Only users with full permission to merge a sandbox (all of the following)
        val result = UserPermission.empty()
        // All four checks must pass, and && stops at the first denied one, so later checks are
        // skipped.
        if (pluginHelper.isAllowed(CoreAppPermissions.CONFIGURE_EFFECTORS, user)
            && pluginHelper.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS, user)
            && pluginHelper.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS_ON_QUERIES, user)
            && pluginHelper.hasPermission(GlobalPermissionKey.BULK_CHANGE, user)
        ) {
            result += UserPermission.CAN_MERGE_SANDBOX
        }

        // features available only if this permission is granted
        if (pluginHelper.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, user)) {
            result += UserPermission.CAN_CREATE_SHARED_OBJECTS
        }

        if (pluginHelper.isStructureAvailableToCurrentUser) {
            result += UserPermission.CAN_USE_STRUCTURE
        }

        return result
    }

    /**
     * An unknown gantt id gives false rather than an error, because the empty lookup falls through
     * to orElse.
     */
    override fun isStructureAccessible(ganttId: Long, permission: PermissionLevel): Boolean =
        ganttManager.getGantt(ganttId)
            .map { structureManager.isAccessible(it.structureId, permission) }
            .orElse(false)

    /**
     * With no current user from the helper the caller is a Guest; otherwise admin status is looked
     * up here.
     */
    override fun getUser(): User {
        val user = pluginHelper.user
        return if (user != null)
            User.LoggedInUser(user.key, pluginHelper.isAdmin(user))
        else
            User.Guest
    }

    private fun PermissionLevel.toGanttPermission(): GanttPermissionLevel =
        when (this) {
            PermissionLevel.VIEW -> GanttPermissionLevel.VIEW
            PermissionLevel.EDIT -> GanttPermissionLevel.EDIT
            PermissionLevel.ADMIN -> GanttPermissionLevel.ADMIN
            // AUTOMATE is reported as EDIT, so callers never see a separate automate level; a
            // structure permission of AUTOMATE yields GanttPermissionLevel.EDIT.
            PermissionLevel.AUTOMATE -> GanttPermissionLevel.EDIT
            else -> GanttPermissionLevel.NONE
        }
}
