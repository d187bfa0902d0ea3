/*
 * Slack provider that returns null for every node it is given.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Node

object PriorityBasedLevelerGetOriginalScheduleNoopSlackProviderClosure : (Node) -> Nothing? {
  override fun invoke(node: Node): Nothing? = null
}
