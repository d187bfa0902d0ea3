/*
 * Holds a provider and passes each epoch-millisecond value to its epochMillisToHtml for HTML text.
 */
package com.almworks.jira.structure.extension.attribute

class ArtificialTaskAttributeProviderClosure18(private val provider: ArtificialTaskAttributeProvider) : (Long) -> String {
  override fun invoke(epochMillis: Long): String = provider.epochMillisToHtml(epochMillis)
}
