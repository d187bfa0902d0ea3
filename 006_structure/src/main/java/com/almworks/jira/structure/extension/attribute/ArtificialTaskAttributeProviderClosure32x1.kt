/*
 * Maps a version to its name, typed as a CharSequence-returning function.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.project.version.Version

object ArtificialTaskAttributeProviderClosure32x1: (Version) -> CharSequence {
  override fun invoke(it: Version) = it.name
}
