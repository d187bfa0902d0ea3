/*
 * Wraps another SafePIManager, checking the current user's permissions from PermissionService
 * before passing each call on unchanged. Reads need CAN_USE_STRUCTURE and changes need
 * CAN_CREATE_SHARED_OBJECTS. When the permission is missing, the delegate is not called and the
 * supplied exception is thrown.
 */
package com.almworks.structure.gantt.safe

import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.exception.Gantt403Exception
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.services.PermissionService
import com.almworks.structure.gantt.services.UserPermission

class SecureSafePIManager(
    private val delegate: SafePIManager,
    private val permissionService: PermissionService
) : SafePIManager {

    override fun list(): List<PIList> {
        checkPermission(UserPermission.CAN_USE_STRUCTURE) {
            Gantt403Exception(i18nText = I18nText("s.gantt.safe.piList.error.get-pi-lists"))
        }
        return delegate.list()
    }

    override fun get(id: Long): PIList? {
        checkPermission(UserPermission.CAN_USE_STRUCTURE) {
            // For a single list, a missing permission is reported as not found rather than
            // forbidden, unlike list() and create().
            Gantt404Exception(I18nText("s.gantt.safe.piList.error.no-pi-list", id))
        }
        return delegate.get(id)
    }

    override fun create(name: String, increments: List<Increment>): PIList {
        checkPermission(UserPermission.CAN_CREATE_SHARED_OBJECTS) {
            Gantt403Exception(i18nText = I18nText("s.gantt.safe.piList.error.create-pi-list"))
        }
        return delegate.create(name, increments)
    }

    override fun delete(piListId: Long): Boolean {
        checkPermission(UserPermission.CAN_CREATE_SHARED_OBJECTS) {
            // Delete and update likewise report a missing permission as the list not being found.
            Gantt404Exception(I18nText("s.gantt.safe.piList.error.no-pi-list", piListId))
        }
        return delegate.delete(piListId)
    }

    override fun update(piList: PIList): PIList {
        checkPermission(UserPermission.CAN_CREATE_SHARED_OBJECTS) {
            Gantt404Exception(I18nText("s.gantt.safe.piList.error.no-pi-list", piList.id))
        }
        return delegate.update(piList)
    }

    /**
     * The exception is built lazily, only when the check fails.
     */
    private fun checkPermission(requiredPermission: UserPermission, exception: () -> GanttException) {
        if (!permissionService.userPermissions.contains(requiredPermission)) {
            throw exception()
        }
    }
}
