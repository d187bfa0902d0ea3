/*
 * Expands a task into one resource-task pair per assigned resource, so results can be grouped by
 * resource.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity

internal object PriorityBasedLevelerLevelingIterationLevelingStartByResourceClosure2 : (LeveledTask) -> Sequence<Pair<ItemIdentity, LeveledTask>> {

    override fun invoke(task: LeveledTask) =
        task.assignment.keys.asSequence().map { resource -> resource to task }
}
