/*
 * Decides whether the current user may view, create or edit a baseline by mapping each permission
 * onto structure access levels of the baseline's gantt through permissionService. isAccessible
 * gives the yes or no answer, and checkAccessible turns a denial into an exception. Implementers
 * only supply permissionService.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.services.PermissionService
import com.almworks.structure.gantt.services.User

interface BaselineAccessChecker {

    val permissionService: PermissionService

    /**
     * Returns normally when access is granted. Every denial becomes a Gantt404Exception whose
     * message key depends on the permission; VIEW and CREATE messages carry the gantt id, while
     * EDIT carries the baseline id.
     */
    fun checkAccessible(subject: BaselinePermissionSubject, permission: BaselinePermission) {
        if (!isAccessible(subject, permission)) {
            when (permission) {
                BaselinePermission.VIEW -> throw Gantt404Exception(I18nText("s.gantt.baseline.forbidden.view", subject.ganttId))
                BaselinePermission.CREATE -> throw Gantt404Exception(I18nText("s.gantt.baseline.forbidden.create", subject.ganttId))
                BaselinePermission.EDIT -> throw Gantt404Exception(I18nText("s.gantt.baseline.forbidden.edit", subject.id))
            }
        }
    }

    fun isAccessible(subject: BaselinePermissionSubject, permission: BaselinePermission): Boolean {
        return when (permission) {
            BaselinePermission.VIEW -> permissionService.isStructureAccessible(subject.ganttId, PermissionLevel.VIEW)
            // Creating a baseline needs EDIT rather than VIEW access to the gantt's structure.
            BaselinePermission.CREATE -> permissionService.isStructureAccessible(subject.ganttId, PermissionLevel.EDIT)
            BaselinePermission.EDIT -> isEditable(subject)
        }
    }

    /**
     * Edit is only allowed if the user:
     * - has ADMIN access to an actual gantt
     * - OR is global admin
     * - OR is a creator and has `VIEW` access to an actual gantt
     */
    private fun isEditable(subject: BaselinePermissionSubject): Boolean {
        val user = permissionService.user
        // Both structure checks run before anything is combined, so they happen even for a global
        // admin.
        val hasViewPermission = permissionService.isStructureAccessible(subject.ganttId, PermissionLevel.VIEW)
        val hasAdminPermission = permissionService.isStructureAccessible(subject.ganttId, PermissionLevel.ADMIN)
        val isCreator = user is User.LoggedInUser && user.key == subject.creator
        val isAdmin = user is User.LoggedInUser && user.isAdmin

        return hasAdminPermission || isAdmin || (hasViewPermission && isCreator)
    }
}
