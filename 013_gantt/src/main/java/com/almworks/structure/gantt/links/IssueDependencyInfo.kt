package com.almworks.structure.gantt.links

import com.almworks.jira.structure.api.item.ItemIdentity

/**
 * One issue link as read by a LinkExtractor; the direction it encodes comes from the link type,
 * not from field order.
 */
data class IssueDependencyInfo(
    /** The id of a linkType to denote the direction of the link */
    val linkTypeId: ItemIdentity,
    /** The issue id of the link source */
    val sourceId: Long,
    /** The issue id of the link destination */
    val destinationId: Long)
