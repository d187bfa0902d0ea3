/*
 * A change about one resolved dependency, typed by its link-type identity.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.links.LinkTypeIdentity
import com.almworks.structure.gantt.links.ResolvedDependency

interface DependencyChange<LinkType : LinkTypeIdentity> : AttributeChange {
  val dependency: ResolvedDependency<LinkType>
}
