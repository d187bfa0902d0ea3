/*
 * Models creating or removing one resolved dependency whose link type is a Jira link type, as two
 * variants of a closed sealed hierarchy.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.links.LinkTypeIdentity
import com.almworks.structure.gantt.links.ResolvedDependency

sealed class JiraDependencyChange : DependencyChange<LinkTypeIdentity.JiraLinkType> {
    data class Create(override val dependency: ResolvedDependency<LinkTypeIdentity.JiraLinkType>) : JiraDependencyChange()
    data class Remove(override val dependency: ResolvedDependency<LinkTypeIdentity.JiraLinkType>) : JiraDependencyChange()
}
