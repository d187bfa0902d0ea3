/*
 * Holds one saved column kept in storage. It is never featured and never opens a configurator, and
 * its equality and hashing cover all six constructor properties.
 */
package com.almworks.jira.structure.savedcolumn

import java.util.Objects

class StoredColumn(
  override val id: Long,
  override val name: String,
  override val description: String?,

  val ownerKey: String?,

  override val type: String,

  override val parameters: Map<String, Any> = emptyMap()
) : SavedColumn {
  override val isFeatured: Boolean get() = false

  override fun shouldOpenConfigurator(): Boolean = false

  /**
   * A null owner key puts the column in the global list; any non-null owner key puts it in the
   * user list.
   */
  override val listKey: String get() = if (ownerKey == null) "global" else "user"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Because exact classes are compared, an instance of a subclass never equals a StoredColumn.
    if (javaClass != other?.javaClass) return false

    other as StoredColumn

    if (id != other.id) return false
    if (name != other.name) return false
    if (description != other.description) return false
    if (ownerKey != other.ownerKey) return false
    if (type != other.type) return false
    if (parameters != other.parameters) return false

    return true
  }

  override fun hashCode(): Int {
    return Objects.hash(id, name, description, ownerKey, type, parameters)
  }

  override fun toString(): String {
    return "StoredColumn(" +
      "id='$id', " +
      "name='$name', " +
      "description='$description', " +
      "ownerKey='$ownerKey' " +
      "type='$type', " +
      "parameters='$parameters'" +
      ")"
  }

}
