/*
 * Turns raw issue links, either OfBiz rows or IssueLink objects, into IssueDependencyInfo values
 * keyed by a link-type item identity. Both entry points end in the three-id overload, which
 * rejects links with any missing id.
 */
package com.almworks.structure.gantt.links.extractors

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.util.ConsiderateLogger
import com.almworks.structure.gantt.links.IssueDependencyInfo
import com.almworks.structure.gantt.log.createLogger
import com.atlassian.jira.issue.link.IssueLink
import org.ofbiz.core.entity.GenericValue

object DependencyInfoHelper {
    fun create(ofbizLink: GenericValue, checkLinkTypeId: Boolean, requiredLinkTypeId: Long): IssueDependencyInfo? {
        val sourceId = ofbizLink.getLong("source")
        val destinationId = ofbizLink.getLong("destination")
        val linkTypeId = ofbizLink.getLong("linktype")
        // A mismatching type is dropped silently, but a null type passes this check and is then
        // rejected with a warning below. E.g. required 10: linktype 12 gives null, linktype null
        // reaches the invalid-link branch.
        if (checkLinkTypeId && linkTypeId != null && linkTypeId != requiredLinkTypeId) {
            return null
        }
        return create(sourceId, destinationId, linkTypeId)
    }

    fun create(link: IssueLink): IssueDependencyInfo? =
        create(link.sourceId, link.destinationId, link.linkTypeId)

    /**
     * Any null id logs the integrity warning and returns null, so callers treat null as skip.
     */
    fun create(sourceId: Long?, destinationId: Long?, linkTypeId: Long?): IssueDependencyInfo? =
        if (sourceId == null || destinationId == null || linkTypeId == null) {
            logger.warn("invalid link", "Ignoring invalid issue link. Please consider running Jira Integrity checker.")
            null
        } else {
            IssueDependencyInfo(ItemIdentity.longId("com.almworks.jira.structure:link-type", linkTypeId), sourceId, destinationId)
        }

    private val logger = ConsiderateLogger(createLogger())
}
