/*
 * Declares how an estimate is spread over assigned resources, giving a float per resource.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import java.time.Duration

interface AssignmentDistributor {
    fun distributeAssignment(assignment: Map<ItemIdentity, Int>, estimate: Duration): Map<ItemIdentity, Float>
}
