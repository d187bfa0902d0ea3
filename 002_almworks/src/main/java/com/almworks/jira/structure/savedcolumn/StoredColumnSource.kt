/*
 * Serves saved columns split into global columns, which have no owner key, and user columns, which
 * have one, and checks every read, write, move and backup call against the caller's context.
 * Public calls first check that Structure is available to the user unless security is overridden,
 * and writes also require the license to be writable. Storage goes through SavedColumnIO, which is
 * given ownership checks as callbacks for update and delete. Backup calls only run with security
 * overridden and carry ownership in an "owner" entry of the additional data map.
 */
package com.almworks.jira.structure.savedcolumn

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.structure.commons.license.StructureLicenseManager
import com.almworks.structure.commons.rest.util.ErrorCollection

class StoredColumnSource(
  private val helper: StructurePluginHelper,
  private val licenseManager: StructureLicenseManager,
  private val savedColumnIO: SavedColumnIO
) : SavedColumnSource, BackupAvailableColumnSource {

  override fun getId(): String = STORED_COLUMN_SOURCE_ID

  /**
   * Always returns two lists, global first and user second; the global list is modifiable only
   * with global-management permission, the user list for any non-anonymous caller.
   */
  override fun getColumnLists(context: SavedColumnContext): List<SavedColumnList> {
    checkStructureAvailability(context)
    return listOf(
      SavedColumnListImpl(
        helper.i18n.getText("s.w.saved-column.list.global"),
        GLOBAL_COLUMN_LIST_KEY,
        savedColumnIO.findGlobalColumns(),
        isGlobalColumnsModificationAllowed(context)
      ),
      SavedColumnListImpl(
        helper.i18n.getText("s.w.saved-column.list.user"),
        USER_COLUMN_LIST_KEY,
        findUserColumns(context),
        !context.isAnonymous
      )
    )
  }

  private fun findUserColumns(context: SavedColumnContext): List<SavedColumn> {
    // With security overridden, every user's columns come back, read uncached; otherwise only the
    // current user's, and an anonymous caller gets an empty list.
    if (context.isSecurityOverridden) return savedColumnIO.findAllUserColumnsUncached()
    return context.currentUserKey()?.let { savedColumnIO.findUserColumns(it) } ?: emptyList()
  }

  override fun getColumn(id: Long, context: SavedColumnContext): SavedColumn? {
    checkStructureAvailability(context)
    val column = savedColumnIO.findColumn(id) ?: return null
    // Global columns are visible to anyone, while another user's column yields null, exactly like
    // a missing id.
    if (column.ownerKey == null || context.isSecurityOverridden) return column
    return column.takeIf { it.ownerKey == context.currentUserKey() }
  }

  override fun createColumn(listKey: String, input: SavedColumnInputParameters, context: SavedColumnContext): SavedColumn {
    checkStructureAvailability(context)
    licenseManager.checkWritable()
    // Creating a user column needs a logged-in user key, and creating a global one needs
    // management permission; any other list key throws IllegalArgumentException.
    return when (listKey) {
      USER_COLUMN_LIST_KEY -> savedColumnIO.createUserColumn(
        input, context.currentUserKey()
          ?: throw StructureErrors.SAVED_COLUMN_MANAGEMENT_DENIED.withMessage("Anonymous user can't create saved columns")
      )
      GLOBAL_COLUMN_LIST_KEY -> {
        checkGlobalColumnsModification(context)
        return savedColumnIO.createGlobalColumn(input)
      }
      else -> throw IllegalArgumentException("List is not supported: $listKey")
    }
  }

  override fun updateColumn(id: Long, input: SavedColumnInputParameters, context: SavedColumnContext) {
    checkStructureAvailability(context)
    licenseManager.checkWritable()
    // The lambda receives the stored column's owner key, and an exception thrown by
    // validateColumnUserKey rejects the call.
    savedColumnIO.update(id, input) {
      validateColumnUserKey(it, context)
    }
  }

  override fun moveColumn(id: Long, listKey: String, context: SavedColumnContext) {
    checkStructureAvailability(context)
    licenseManager.checkWritable()
    // The check lambda throws the Structure error itself, so check never builds its own
    // IllegalStateException; since isMovable only passes for the global list key, makeGlobal is
    // the only move needed.
    check(isMovable(id, listKey, context)) {
      throw StructureErrors.SAVED_COLUMN_MANAGEMENT_DENIED.withMessage("User cannot move a column to $listKey")
    }
    savedColumnIO.makeGlobal(id)
  }

  override fun deleteColumn(id: Long, context: SavedColumnContext) {
    checkStructureAvailability(context)
    licenseManager.checkWritable()
    savedColumnIO.delete(id) {
      validateColumnUserKey(it, context)
    }
  }

  override fun getAdditionalBackupData(id: Long, context: SavedColumnContext): Map<String, Any?>? {
    checkSudoContext(context)
    // Only user columns produce backup data, a single "owner" entry; global columns and unknown
    // ids both give null.
    return savedColumnIO.findColumn(id)?.run {
      ownerKey?.let { mapOf("owner" to it) }
    }
  }

  override fun createFromBackup(parameters: SavedColumnInputParameters, additionalData: Map<String, Any?>?, context: SavedColumnContext): SavedColumn {
    checkSudoContext(context)
    // A null map or missing "owner" entry restores a global column; otherwise the value's toString
    // is the owner, e.g. {"owner": "u1"} calls createUserColumn(parameters, "u1").
    val owner = additionalData?.get("owner")?.toString()
    return if (owner == null) {
      savedColumnIO.createGlobalColumn(parameters)
    } else {
      savedColumnIO.createUserColumn(parameters, owner)
    }
  }

  override fun restore(id: Long, parameters: SavedColumnInputParameters, additionalData: Map<String, Any?>?, context: SavedColumnContext) {
    checkSudoContext(context)
    // Same owner rule as createFromBackup, but the existing id is kept and a null owner is passed
    // on to restoreColumn.
    val owner = additionalData?.get("owner")?.toString()
    savedColumnIO.restoreColumn(id, parameters, owner)
  }

  override fun isReadable(id: Long, context: SavedColumnContext): Boolean {
    val column = savedColumnIO.findColumn(id) ?: return false
    // An anonymous caller has a null key, which never equals a non-null owner, so it can read only
    // global columns.
    return context.isSecurityOverridden || column.ownerKey == null || column.ownerKey == context.currentUserKey()
  }

  override fun isEditable(id: Long, context: SavedColumnContext): Boolean {
    val column = savedColumnIO.findColumn(id) ?: return false
    // User columns are editable only by their owner, while global columns need global-management
    // permission.
    return context.isSecurityOverridden ||
      if (column.ownerKey != null) column.ownerKey == context.currentUserKey() else isGlobalColumnsModificationAllowed(context)
  }

  /**
   * This overload discards the error messages by handing over a fresh ErrorCollection.
   */
  override fun isMovable(id: Long, listKey: String, context: SavedColumnContext) =
    isMovable(id, listKey, context, ErrorCollection())

  // Only user columns can be moved, and only into the global list
  override fun isMovable(id: Long, listKey: String, context: SavedColumnContext, errorCollection: ErrorCollection): Boolean {
    // Checks stop at the first failure, each adding one localized error and returning false; for
    // example, moving an already global column to "global" reports the column-moved-to-global
    // error.
    if (GLOBAL_COLUMN_LIST_KEY != listKey) {
      return cannotMoveColumn(listKey, errorCollection)
    }
    val column = savedColumnIO.findColumn(id) ?: return columnNotFound(errorCollection)
    val owner = column.ownerKey ?: return cannotMoveGlobalColumn(errorCollection)
    if (!context.isSecurityOverridden && owner != context.currentUserKey()) {
      return cannotMoveColumn(listKey, errorCollection)
    }
    if (!isGlobalColumnsModificationAllowed(context)) {
      return cannotMoveColumn(listKey, errorCollection)
    }
    return true
  }

  private fun cannotMoveColumn(listKey: String, errorCollection: ErrorCollection): Boolean {
    errorCollection.addGeneralError(helper.i18n.getText("s.w.saved-column.error.user-cannot-move", listKey))
    return false
  }

  private fun columnNotFound(errorCollection: ErrorCollection): Boolean {
    errorCollection.addGeneralError(helper.i18n.getText("s.w.saved-column.error.not-found.edit"))
    return false
  }

  private fun cannotMoveGlobalColumn(errorCollection: ErrorCollection): Boolean {
    errorCollection.addGeneralError(helper.i18n.getText("s.w.saved-column.error.column-moved-to-global"))
    return false
  }

  private fun validateColumnUserKey(columnUserKey: String?, context: SavedColumnContext) {
    // With security not overridden, a null owner means a global column and requires management
    // permission; for a user column an anonymous caller gets management denied, and a different
    // user gets not-exists-or-not-accessible.
    if (context.isSecurityOverridden) return
    if (columnUserKey == null) {
      checkGlobalColumnsModification(context)
    } else {
      check(columnUserKey == (context.currentUserKey()
        ?: throw StructureErrors.SAVED_COLUMN_MANAGEMENT_DENIED.withMessage("Anonymous user can't modify saved columns"))
      ) {
        throw StructureErrors.SAVED_COLUMN_NOT_EXISTS_OR_NOT_ACCESSIBLE.withMessage("User column belongs to another user")
      }
    }
  }

  private fun isGlobalColumnsModificationAllowed(context: SavedColumnContext): Boolean {
    // In sudo context global management is always allowed; otherwise the user resolved from the
    // current key is checked by the helper.
    return context.isSecurityOverridden ||
      helper.isManageGlobalSavedColumnsAllowed(helper.userManager.getUserByKey(context.currentUserKey()))
  }

  private fun checkGlobalColumnsModification(context: SavedColumnContext) = check(isGlobalColumnsModificationAllowed(context)) {
    throw StructureErrors.SAVED_COLUMN_MANAGEMENT_DENIED.withMessage("The user doesn't have enough permissions to manage global columns")
  }

  private fun checkStructureAvailability(context: SavedColumnContext) {
    // Security-overridden contexts, such as backup and restore, bypass the per-user availability
    // check.
    if (context.isSecurityOverridden) return
    val user = helper.userManager.getUserByKey(context.currentUserKey())
    check(helper.isStructureAvailableToUser(user)) {
      throw StructureErrors.STRUCTURE_PLUGIN_ACCESS_DENIED.withMessage("User has no access to Structure app")
    }
  }

  private fun checkSudoContext(context: SavedColumnContext) {
    check(context.isSecurityOverridden) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("This operation is only available in sudo context")
    }
  }

  companion object {
    /**
     * Returned by getId; the two list keys below are the only ones createColumn and isMovable
     * accept.
     */
    const val STORED_COLUMN_SOURCE_ID: String = "stored"
    const val USER_COLUMN_LIST_KEY: String = "user"
    const val GLOBAL_COLUMN_LIST_KEY: String = "global"
  }
}
