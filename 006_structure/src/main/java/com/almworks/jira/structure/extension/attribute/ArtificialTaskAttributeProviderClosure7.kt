/*
 * Maps a status to its category HTML by delegating to the provider's companion; the result may be
 * null.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.issue.status.Status

class ArtificialTaskAttributeProviderClosure7(private val categoryNames: ArtificialTaskAttributeProvider.Companion): (Status) -> String? {
  override fun invoke(value: Status) = categoryNames.statusCategoryHtml(value)
}
