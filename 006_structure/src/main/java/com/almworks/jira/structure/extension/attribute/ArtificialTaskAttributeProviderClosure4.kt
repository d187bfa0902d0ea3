/*
 * Maps a project to its name, exposed as a String-valued function.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.project.Project

object ArtificialTaskAttributeProviderClosure4: (Project) -> String {
  override fun invoke(project: Project) = project.name
}
