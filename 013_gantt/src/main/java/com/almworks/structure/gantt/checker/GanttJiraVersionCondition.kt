/*
 * Shows the web element only when Structure is available and not disabled, and the inherited Jira
 * version check passes.
 */
package com.almworks.structure.gantt.checker

import com.almworks.jira.structure.webelements.condition.JiraVersionCondition
import com.almworks.structure.gantt.util.isStructureAvailable
import com.almworks.structure.gantt.util.isStructureDisabled
import com.atlassian.plugin.webresource.QueryParams

class GanttJiraVersionCondition: JiraVersionCondition() {
    /**
     * Short-circuiting means the parent version check runs only after both Structure checks
     * succeed.
     */
    override fun shouldDisplay(queryParams: QueryParams?) = isStructureAvailable() && !isStructureDisabled() && super.shouldDisplay(queryParams)
}
