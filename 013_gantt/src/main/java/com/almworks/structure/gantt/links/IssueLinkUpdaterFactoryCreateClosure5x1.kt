/*
 * Looks up the Jira issue link that a directed link component describes and pairs the component
 * with it, returning null when no such link exists.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType
import com.atlassian.jira.issue.link.IssueLink

internal class IssueLinkUpdaterFactoryCreateClosure5x1(
    private val factory: com.almworks.structure.gantt.links.IssueLinkUpdaterFactory
) : Function1<DirectedLinkComponent<JiraLinkType>, Pair<DirectedLinkComponent<JiraLinkType>, IssueLink>?> {

    override fun invoke(
        component: DirectedLinkComponent<JiraLinkType>
    ): Pair<DirectedLinkComponent<JiraLinkType>, IssueLink>? {
        // Destructuring takes the component's first three parts in order: source, target, link
        // type.
        val (source, target, typeId) = component
        return factory
            .issueLinkManager
            .getIssueLink(source.itemId.longId, target.itemId.longId, typeId.longLinkType)
            ?.let { component to it }
            ?: let {
                factory.log.warn(
                    "Attempted to read unavailable link for source: {}, target: {}, linkId: {}",
                    source,
                    target,
                    typeId
                )
                null
            }
    }
}
