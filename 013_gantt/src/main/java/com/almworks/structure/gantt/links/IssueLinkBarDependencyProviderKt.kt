/*
 * Turns a Jira issue link into dependency info: the link type id becomes a structure item
 * identity, and the source and destination issue ids are kept.
 */
@file:JvmName("IssueLinkBarDependencyProviderKt")

package com.almworks.structure.gantt.links

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.jira.issue.link.IssueLink

internal fun IssueLink.toDependencyInfo(): IssueDependencyInfo {
    return IssueDependencyInfo(ItemIdentity.longId("com.almworks.jira.structure:link-type", linkTypeId), sourceId, destinationId)
}
