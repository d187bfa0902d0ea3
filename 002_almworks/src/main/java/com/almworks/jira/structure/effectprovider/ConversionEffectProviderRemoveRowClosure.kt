/*
 * Removes one row from the forest. It applies a Remove action whose row array holds only that row
 * id.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.integers.LongArray
import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.action.ForestAction

internal class ConversionEffectProviderRemoveRowClosure(private val forestSource: ForestSource, private val rowId: RowId): () -> Unit {
  override fun invoke() {
    forestSource.apply(ForestAction.Remove(LongArray.create(rowId)))
  }
}
