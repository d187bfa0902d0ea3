/*
 * Removes the row at afterRowId from the given forest source through provider.removeRow and
 * returns the provider's Response for that removal.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveRemoveSourceRowClosure(
  private val provider: ConversionEffectProvider,
  private val afterRowId: RowId,
  private val forestSource: ForestSource
): () -> Response<Unit> {
  override fun invoke(): Response<Unit> = provider.removeRow(afterRowId, forestSource)
}
