/*
 * Maps a status to its category alias by delegating to the provider's companion; the result may be
 * null.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.issue.status.Status

class ArtificialTaskAttributeProviderClosure9(private val categoryNames: ArtificialTaskAttributeProvider.Companion): (Status) -> String? {
  override fun invoke(status: Status) = categoryNames.statusCategoryAlias(status)
}
