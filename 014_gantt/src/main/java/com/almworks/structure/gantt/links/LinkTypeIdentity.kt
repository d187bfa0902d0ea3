/*
 * Identifies how a dependency is stored as a link: either a link type given by item identity plus
 * direction, or an internal link carrying only its dependency type.
 */
package com.almworks.structure.gantt.links

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarDependency
import com.atlassian.annotations.PublicApi

@PublicApi
sealed class LinkTypeIdentity {
    data class JiraLinkType(
        val type: BarDependency.Type, val linkTypeId: ItemIdentity, val direction: LinkDirection
    ) : LinkTypeIdentity()

    data class InternalLinkType(val type: BarDependency.Type) : LinkTypeIdentity()
}
