/*
 * Supplies, for each issue, how many issues make up its parent-and-subtasks group: a top-level
 * issue counts itself plus its subtasks, and a subtask gets the same number as its parent.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.structure.gantt.util.getCachedOrCompute
import com.atlassian.jira.issue.Issue
import java.util.EnumSet

private const val CONNECTED_SUBTASKS_COUNT_CACHE_KEY = "gantt-connected-subtasks-count"

class ConnectedSubtasksCountAttributeProvider : SimpleAttributeProvider() {
    init {
        registerLoader(object : IssueAttributeLoader<Number>(GanttAttributeSpecs.CONNECTED_SUBTASKS_COUNT_SPEC) {
            override fun getValue(issue: Issue, context: ItemAttributeContext): AttributeValue<Number> {
                // A subtask's value is read from its parent, so the parent is added to the trail;
                // with the TRAIL dependency declared below, a change to the parent can affect this
                // value.
                val parentIssue = if (issue.parentId == null) issue else {
                    context.addTrail(CoreIdentities.issue(issue.parentId))
                    issue.parentObject
                }
                // The value is stored under the parent's key, so sibling subtasks and their parent
                // can reuse one computed value.
                return context.getCachedOrCompute(CONNECTED_SUBTASKS_COUNT_CACHE_KEY, parentIssue.key) {
                    // The +1 counts the parent itself: a parent with 3 subtasks yields 4 for the
                    // parent and for each of its subtasks, and an issue with no subtasks yields 1.
                    AttributeValue.of((parentIssue.subTaskObjects.size + 1) as Number)
                }
            }

            override fun getContextDependencies(): MutableSet<AttributeContextDependency> =
                EnumSet.of(AttributeContextDependency.TRAIL)
        })
    }
}
