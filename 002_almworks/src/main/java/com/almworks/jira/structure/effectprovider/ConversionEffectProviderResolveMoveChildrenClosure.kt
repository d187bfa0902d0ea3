/*
 * Moves the children of the row at afterRowId under the row that the addNewRow step produced.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveMoveChildrenClosure(
  private val provider: ConversionEffectProvider,
  private val afterRowId: RowId,
  private val addNewRow: ConversionEffectProvider.ActionStep<RowId>,
  private val forestSource: ForestSource
): () -> Response<Unit> {
  override fun invoke(): Response<Unit> {
    // addNewRow must already have a result; if it does not, the !! throws.
    return provider.moveChildren(afterRowId, addNewRow.result!!, forestSource)
  }
}
