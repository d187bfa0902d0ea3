/*
 * Sealed model of a dependency type: Internal holds only the type, while External also holds a set
 * of Jira link types.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency
import com.atlassian.annotations.PublicApi

@PublicApi
sealed class DependencyTypeInfo<LinkType : LinkTypeIdentity> {
  abstract val type: BarDependency.Type

  data class Internal(override val type: BarDependency.Type) :
    DependencyTypeInfo<LinkTypeIdentity.InternalLinkType>() {
    /**
     * Builds an internal link identity with this same type, matching the type parameter Internal
     * declares.
     */
    fun asLinkTypeIdentity() =
      LinkTypeIdentity.InternalLinkType(type)
  }

  data class External(override val type: BarDependency.Type,
                      val linkTypes: Set<LinkTypeIdentity.JiraLinkType>) :
    DependencyTypeInfo<LinkTypeIdentity.JiraLinkType>()
}
