/*
 * Turns a link type id and a direction name into the link type's name paired with its outward or
 * inward label.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.graph.Direction
import com.atlassian.jira.issue.link.IssueLinkTypeManager

class LinkNameProvider(private val issueLinkTypeManager: IssueLinkTypeManager) {
    fun getLinkName(linkTypeId: Long, direction: String): Pair<String, String>? {
        // An unknown id gives null. An unknown direction name makes the enum valueOf throw.
        return issueLinkTypeManager.getIssueLinkType(linkTypeId)?.let {
            when (Direction.valueOf(direction)) {
                Direction.FORWARD -> it.name to it.outward
                Direction.BACKWARD -> it.name to it.inward
            }
        }
    }
}
