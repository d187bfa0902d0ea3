/*
 * Maps a status to its category id by delegating to the provider's companion; the id may be null.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.issue.status.Status

class ArtificialTaskAttributeProviderClosure8(private val categoryNames: ArtificialTaskAttributeProvider.Companion): (Status) -> Long? {
  override fun invoke(value: Status) = categoryNames.statusCategoryId(value)
}
