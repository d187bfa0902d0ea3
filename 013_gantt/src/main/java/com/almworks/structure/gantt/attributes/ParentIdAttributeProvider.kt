/*
 * Provides each issue's parent id as a numeric gantt attribute through a single issue loader.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider
import com.atlassian.jira.issue.Issue

class ParentIdAttributeProvider : SimpleAttributeProvider() {
    init {
        val spec: AttributeSpec<Number> = GanttAttributeSpecs.PARENT_ID_SPEC

        // Only issues are served; the loader is registered for PARENT_ID_SPEC.
        registerLoader(object : IssueAttributeLoader<Number>(spec) {
            override fun getValue(issue: Issue, context: ItemAttributeContext): AttributeValue<Number> {
                // An issue with no parent id gets an empty value rather than zero.
                return AttributeValue.ofNullable(issue.parentId as? Number) // the number conversion is safe: if null, will convert to null
            }
        })
    }
}
