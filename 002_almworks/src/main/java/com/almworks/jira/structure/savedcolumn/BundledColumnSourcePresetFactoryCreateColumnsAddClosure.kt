/*
 * Puts each column into the map under its id, and a repeated id replaces the earlier value.
 */
package com.almworks.jira.structure.savedcolumn

internal class BundledColumnSourcePresetFactoryCreateColumnsAddClosure(private val columns: LinkedHashMap<Long, SavedColumn>) : (SavedColumn) -> Unit {
  override fun invoke(it: SavedColumn) {
    this.columns[it.id] = it
  }
}
