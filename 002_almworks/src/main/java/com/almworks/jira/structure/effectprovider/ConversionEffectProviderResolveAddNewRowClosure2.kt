/*
 * Undo counterpart to adding a new row: given the row id that was added, it removes that row
 * through the provider.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveAddNewRowClosure2(
  private val provider: ConversionEffectProvider,
  private val forestSource: ForestSource
): (RowId) -> Response<*> {
  override fun invoke(newRowId: RowId): Response<*> = provider.removeRow(newRowId, forestSource)
}
