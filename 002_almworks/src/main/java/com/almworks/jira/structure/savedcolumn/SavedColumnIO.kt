/*
 * Storage contract for saved columns. A column is either global or owned by a user key. The
 * contract covers lookup by owner or id, creation, restore under a given id, update, making a
 * column global and deletion. Update and delete also take a validation callback.
 */
package com.almworks.jira.structure.savedcolumn

interface SavedColumnIO {
  fun findUserColumns(userKey: String): List<StoredColumn>
  fun findAllUserColumnsUncached(): List<StoredColumn>
  fun findGlobalColumns(): List<StoredColumn>
  fun findColumn(id: Long): StoredColumn?
  fun createGlobalColumn(input: SavedColumnInputParameters): StoredColumn
  fun createUserColumn(input: SavedColumnInputParameters, ownerKey: String): StoredColumn
  fun restoreColumn(id: Long, input: SavedColumnInputParameters, ownerKey: String?)
  fun update(id: Long, input: SavedColumnInputParameters, validate: (String?) -> Unit)
  fun makeGlobal(id: Long)
  fun delete(id: Long, validate: (String?) -> Unit)
}
