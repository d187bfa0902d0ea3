/*
 * Supplies a boolean attribute for issue rows. The init block registers a single loader under
 * GanttAttributeSpecs.ISSUBTASK_SPEC, so the provider can serve it as soon as it is constructed.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider
import com.atlassian.jira.issue.Issue

class SubtaskAttributeProvider : SimpleAttributeProvider() {
  init {
    registerLoader(object : IssueAttributeLoader<Boolean>(GanttAttributeSpecs.ISSUBTASK_SPEC) {
      override fun getValue(issue: Issue, context: ItemAttributeContext): AttributeValue<Boolean> {
        // Wraps the issue's own sub-task flag and reads nothing from the context.
        return AttributeValue.of(issue.isSubTask)
      }
    })
  }
}
