/*
 * Inserts an existing row, given by its id, before a given row. It wraps the row in a single-row
 * array forest backed by the provider's row manager. It then calls addRowUncatched with the
 * reuseRows option set.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest
import com.almworks.jira.structure.api.forest.raw.ArrayForest

internal class ConversionEffectProviderAddRowBeforeClosure(
  private val rowId: RowId,
  private val provider: ConversionEffectProvider,
  private val beforeRowId: RowId,
  private val forestSource: ForestSource
): () -> RowId {
  override fun invoke(): RowId {
    val itemForest = ManagerBackedItemForest(ArrayForest(rowId), provider.rowManager)
    return provider.addRowUncatched(itemForest, 0L, beforeRowId, beforeRowId, mapOf("reuseRows" to true), forestSource)
  }
}
