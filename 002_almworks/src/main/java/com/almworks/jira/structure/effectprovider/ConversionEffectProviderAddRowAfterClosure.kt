/*
 * Adds one row for a single item right after a given row. It builds a one-row item forest for that
 * item and passes it to the provider's addRowUncatched. The result is the row id that call
 * returns.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl
import com.almworks.jira.structure.api.item.ItemIdentity

internal class ConversionEffectProviderAddRowAfterClosure(
  private val itemId: ItemIdentity, private val provider: ConversionEffectProvider,
  private val afterRowId: RowId,
  private val forestSource: ForestSource
): () -> RowId {
  override fun invoke(): RowId {
    val itemForest = ItemForestBuilderImpl().nextRow(itemId, 0L).build()
    return provider.addRowUncatched(itemForest, afterRowId, 0L, afterRowId, emptyMap(), forestSource)
  }
}
