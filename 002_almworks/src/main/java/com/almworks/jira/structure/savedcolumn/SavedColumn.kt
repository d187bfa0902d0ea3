package com.almworks.jira.structure.savedcolumn

/**
 * A column kept for reuse: its type (the key of the view column it makes, e.g. "formula") and parameters, under a
 * name, in one list of its source.
 */
interface SavedColumn {
  val id: Long
  val name: String
  /**
   * Null when there is no description; equalsTo takes two nulls as equal.
   */
  val description: String?
  val type: String
  val parameters: Map<String, Any>

  /** The key of the list of its source that holds it. */
  val listKey: String

  /** Whether the column is offered first. */
  val isFeatured: Boolean

  /** Whether the column's settings should be shown when it is added (it needs choices made first). */
  fun shouldOpenConfigurator(): Boolean
}

/**
 * One list of saved columns of a source (bundled, global, the user's own).
 */
interface SavedColumnList {
  val key: String
  val name: String
  val columns: List<SavedColumn>

  /** Whether columns may be created in this list. */
  val isCreateSupported: Boolean
}

/**
 * name comes before key here, the other way round from the interface; both are strings, so
 * swapping them still compiles.
 */
class SavedColumnListImpl(
  override val name: String,
  override val key: String,
  override val columns: List<SavedColumn>,
  override val isCreateSupported: Boolean
) : SavedColumnList
