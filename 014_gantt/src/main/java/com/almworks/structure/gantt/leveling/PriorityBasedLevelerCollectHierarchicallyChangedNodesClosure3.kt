package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.graph.Node

/**
 * Yields the groups, dependent nodes and (optionally) group members of a node that has not been visited yet.
 */
class PriorityBasedLevelerCollectHierarchicallyChangedNodesClosure3(private val visited: HashSet<Node>) : (Node, Boolean) -> Sequence<Node> {
  /**
   * The shared visited set makes each node expand at most once, so cycles through groups or
   * dependencies end.
   */
  override fun invoke(node: Node, visitChildren: Boolean): Sequence<Node> {
    // A repeated node yields nothing, though it may still be returned by a neighbour's expansion.
    if (visited.contains(node)) return emptySequence()

    visited.add(node)

    val groups = node.allGroups.asSequence()
    val dependencies = HierarchyDependencyNodes(node)
    val childrenNodes = GroupMemberNodes(visitChildren, node)

    // Groups come before dependencies, and members come last.
    return sequenceOf(groups, dependencies, childrenNodes).flatten()
  }
}
