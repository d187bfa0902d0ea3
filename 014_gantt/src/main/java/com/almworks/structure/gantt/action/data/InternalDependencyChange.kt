/*
 * Changes that create or remove a dependency of an internal link type.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.links.LinkTypeIdentity.InternalLinkType
import com.almworks.structure.gantt.links.ResolvedDependency

/**
 * Sealed with Create and Remove, so a when over them is exhaustive.
 */
sealed class InternalDependencyChange : DependencyChange<InternalLinkType> {
  data class Create(override val dependency: ResolvedDependency<InternalLinkType>) : InternalDependencyChange()
  data class Remove(override val dependency: ResolvedDependency<InternalLinkType>) : InternalDependencyChange()
}
