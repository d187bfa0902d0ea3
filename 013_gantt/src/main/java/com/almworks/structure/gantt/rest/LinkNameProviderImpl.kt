/*
 * Resolves a Gantt link type id and a direction to the Jira link type's name and its matching
 * directional label, or to null when no such link type exists.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.LinkName
import com.almworks.structure.gantt.config.LinkNameProvider
import com.almworks.structure.gantt.graph.Direction
import com.atlassian.jira.issue.link.IssueLinkTypeManager

class LinkNameProviderImpl(
    private val issueLinkTypeManager: IssueLinkTypeManager,
    private val idFactory: GanttIdFactory
) : LinkNameProvider {
  override fun getLinkName(linkTypeId: String, direction: String): LinkName? {
    val linkIdentity = idFactory.parseLinkType(linkTypeId)
    return issueLinkTypeManager.getIssueLinkType(linkIdentity.getLongId())?.let {
      // direction must exactly match an enum constant name, or valueOf throws
      // IllegalArgumentException; FORWARD takes the outward label and BACKWARD the inward one.
      when (Direction.valueOf(direction)) {
        Direction.FORWARD -> LinkName(it.name, it.outward)
        Direction.BACKWARD -> LinkName(it.name, it.inward)
      }
    }
  }
}
