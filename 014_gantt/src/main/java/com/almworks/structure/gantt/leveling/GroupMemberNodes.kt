/*
 * Returns a group's members as a sequence only when children are requested; a non-group node, or
 * any call with visitChildren false, yields an empty sequence.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Group
import com.almworks.structure.gantt.graph.Node

object GroupMemberNodes : (Boolean, Node) -> Sequence<Node> {
  override fun invoke(visitChildren: Boolean, node: Node): Sequence<Node> {
    return when {
      visitChildren && node is Group -> node.groupMembers.asSequence()
      else -> emptySequence()
    }
  }
}
