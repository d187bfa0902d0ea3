/*
 * Creates a real item of the given type from the creation values. It runs createItem inside
 * provider.withErrorCollection, which supplies the error collection and returns the Response.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.item.CreatableItemType
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveClosure3(
  private val provider: ConversionEffectProvider,
  private val itemType: CreatableItemType,
  private val creationValues: Map<String, Any?>
): () -> Response<ItemIdentity> {
  override fun invoke(): Response<ItemIdentity> {
    return provider.withErrorCollection { errors -> itemType.createItem(creationValues, errors) }
  }
}
