/*
 * Looks up saved columns in a stored and a bundled source, each found by its own id, and rewrites
 * view specifications whose columns point at saved columns. adjustViewSpecification copies the
 * specification into a builder, decodes a column id from each column's parameters, queries the
 * matching source, and then edits or drops that column builder before building the result.
 */
package com.almworks.jira.structure.savedcolumn

import com.almworks.jira.structure.api.view.ViewSpecification

class SavedColumnManagerImpl(private val storedColumnSource: StoredColumnSource,
                             private val bundledColumnSource: BundledColumnSource) : SavedColumnManager {

  /**
   * If both sources report the same id, associateBy keeps the later entry, so the bundled source
   * wins.
   */
  private val columnSourcesById: Map<String, SavedColumnSource> =
    listOf(storedColumnSource, bundledColumnSource).associateBy { it.id }

  override fun getColumnSources(): List<SavedColumnSource> {
    return listOf(bundledColumnSource, storedColumnSource)
  }

  override fun getColumnSource(sourceId: String): SavedColumnSource? {
    return columnSourcesById[sourceId]
  }

  /**
   * Resolves columns that refer to saved columns: unmodified ones get the saved column's key and parameters
   * (or are removed if the saved column no longer exists), modified ones lose the reference if it is not readable.
   */
  override fun adjustViewSpecification(viewSpecification: ViewSpecification, context: SavedColumnContext): ViewSpecification {
    val specBuilder = ViewSpecification.Builder(viewSpecification)
    val iterator = specBuilder.columns.iterator()
    while (iterator.hasNext()) {
      val columnBuilder: ViewSpecification.Column.Builder = iterator.next()
      // A column with no decodable id, or with an id naming an unknown source, is left unchanged.
      val id = DecomposedColumnId.extractColumnId(columnBuilder.parameters)?: continue
      val columnSource = getColumnSource(id.sourceId)?: continue

      if (id.isModified) {
        if (!columnSource.isReadable(id.columnId, context)) {
          columnBuilder.setParameters(DecomposedColumnId.excludeColumnId(columnBuilder.parameters))
        }

      } else {
        // Existence is checked under the sudo context, so a column the caller cannot read still
        // resolves; the caller's readability is tested separately below.
        val column = columnSource.getColumn(id.columnId, SimpleSavedColumnContext.SUDO_CONTEXT)
        if (column == null) {
          iterator.remove()
          continue
        }
        columnBuilder.setParameters(if (columnSource.isReadable(column.id, context)) {
          DecomposedColumnId.extendWithColumnId(id, column.parameters)
        } else {
          column.parameters
        })
        columnBuilder.setKey(column.type)
      }

    }
    return specBuilder.build()
  }
}
