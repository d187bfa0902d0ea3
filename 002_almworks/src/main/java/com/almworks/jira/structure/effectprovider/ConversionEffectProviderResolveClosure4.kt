/*
 * Undo step that deletes an item, given its identity, through provider.removeItem with false as
 * the second argument.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveClosure4(
  private val provider: ConversionEffectProvider
): (ItemIdentity) -> Response<*> {

  override fun invoke(itemId: ItemIdentity): Response<*> = provider.removeItem(itemId, false)
}
