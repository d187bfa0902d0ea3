/*
 * Maps a project to its category name by delegating to the provider's companion; the result may be
 * null.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.project.Project

class ArtificialTaskAttributeProviderClosure5(private val categoryNames: ArtificialTaskAttributeProvider.Companion) : (Project) -> String? {
  override fun invoke(project: Project) = categoryNames.projectCategoryName(project)
}
