/*
 * Collects dependencies through Jira's IssueLinkManager. It asks for each issue's outward and
 * inward links one issue at a time and keeps only the links that DependencyInfoHelper accepts.
 */
package com.almworks.structure.gantt.links.extractors

import com.almworks.structure.gantt.links.IssueDependencyInfo
import com.atlassian.jira.issue.link.IssueLinkManager

class LinkManagerBasedExtractor(private val linkManager: IssueLinkManager): LinkExtractor {

    override fun extract(issueIds: Set<Long>): Set<IssueDependencyInfo> {
        val result = mutableSetOf<IssueDependencyInfo>()
        // Both directions are read so that a link is found whichever end the requested issue is
        // on.
        issueIds.forEach { issueId ->
            linkManager.getOutwardLinks(issueId).mapNotNullTo(result) { DependencyInfoHelper.create(it) }
            linkManager.getInwardLinks(issueId).mapNotNullTo(result) { DependencyInfoHelper.create(it) }
        }
        return result
    }
}
