/*
 * Maps a project component to its name, typed as a CharSequence-returning function.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.bc.project.component.ProjectComponent

object ArtificialTaskAttributeProviderClosure31x1 : (ProjectComponent) -> CharSequence { override fun invoke(it: ProjectComponent) = it.name }
