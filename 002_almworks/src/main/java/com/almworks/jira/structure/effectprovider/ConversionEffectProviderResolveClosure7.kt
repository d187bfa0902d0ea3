/*
 * Removes the source item fixed at construction through provider.removeItem, with false as the
 * second argument, and returns its Response.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveClosure7(
  private val provider: ConversionEffectProvider,
  private val sourceItemId: ItemIdentity
): () -> Response<Unit> {
  override fun invoke(): Response<Unit> = provider.removeItem(sourceItemId, false)
}
