/*
 * Adds a row for a newly created item after a given row. The item id comes from an earlier
 * create-item step, which is reached through a Ref.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.util.Ref
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveAddNewRowClosure(
  private val provider: ConversionEffectProvider,
  private val createItem: Ref<ConversionEffectProvider.ActionStep<ItemIdentity>>,
  private val afterRowId: RowId,
  private val forestSource: ForestSource
): () -> Response<RowId> {
  override fun invoke(): Response<RowId> {
    // This needs the create step to have run and stored a result first, or the !! throws.
    val newItemId = createItem.value.result!!
    return provider.addRowAfter(newItemId, afterRowId, forestSource)
  }
}
