/*
 * Builds, only when invoked, a message saying a dependency's link types were not found, using the
 * type and dependency captured at construction.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType

internal class IssueLinkUpdaterFactoryCreateClosure5x2(
    private val type: DependencyTypeInfo.External,
    private val dependency: ResolvedDependency<out JiraLinkType>
) : Function0<String> {

    override fun invoke(): String =
        "Link type not found: linkTypes: ${type.linkTypes}, source: ${dependency.source}, target: ${dependency.target}"
}
