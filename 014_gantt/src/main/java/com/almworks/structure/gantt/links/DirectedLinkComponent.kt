/*
 * A directed, typed link between a source end and a target end, compared by value as a data class.
 */
package com.almworks.structure.gantt.links

import com.almworks.jira.structure.api.item.CoreIdentities
import com.atlassian.annotations.PublicApi

@PublicApi
data class DirectedLinkComponent<LinkType : LinkTypeIdentity>(
    val source: LinkEnd,
    val target: LinkEnd,
    val linkType: LinkType,
) {
    /**
     * True only when CoreIdentities marks both end item ids as issues; it is recomputed on each
     * read.
     */
    val issueToIssue: Boolean
        get() = CoreIdentities.isIssue(source.itemId) && CoreIdentities.isIssue(target.itemId)
}
