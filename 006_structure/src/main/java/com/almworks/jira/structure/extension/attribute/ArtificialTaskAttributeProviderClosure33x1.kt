/*
 * Renders a version as an HTML anchor with class tinylink, pointing at the fix-version search link
 * from the provider's searchLinkGenerator.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.util.Util
import com.atlassian.jira.project.version.Version

class ArtificialTaskAttributeProviderClosure33x1(private val provider: ArtificialTaskAttributeProvider) : (Version) -> CharSequence {
  /**
   * The version name goes through Util.htmlEncode before it becomes link text; the href value is
   * inserted as returned.
   */
  override fun invoke(it: Version) = "<a href=\"${provider.searchLinkGenerator.getFixVersionSearchLink(it)}\" class=\"tinylink\">${Util.htmlEncode(it.name)}</a>"
}
