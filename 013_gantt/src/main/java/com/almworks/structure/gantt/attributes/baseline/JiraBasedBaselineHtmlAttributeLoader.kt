/*
 * Renders a Jira-based baseline start or finish time as HTML for the logged-in user. The shared
 * base loader picks the value, and this class only formats it. It chooses date-only output when
 * the registry marks the source spec as a date field.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.attributes.TimeAttributeUtils
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.atlassian.jira.datetime.DateTimeFormatterFactory

internal class JiraBasedBaselineHtmlAttributeLoader(
    spec: AttributeSpec<String>,
    baselineInfo: BaselineInfo?,
    data: JiraBasedBaselineDataDto,
    startSpec: AttributeSpec<Long>,
    finishSpec: AttributeSpec<Long>,
    private val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
    private val formatterFactory: DateTimeFormatterFactory
) : AbstractJiraBasedBaselineAttributeLoader<String>(
    spec,
    baselineInfo,
    data,
    startSpec,
    finishSpec
) {
    override fun format(value: JiraBasedAttributeValue.Value): String {
        // Checks value.spec, the Long start or finish spec the time was read from, not this
        // loader's own String spec.
        val isDateOnly = issueFieldAttributeRegistry.isDateSpec(value.spec)
        // The formatter is fetched on each call, so it reflects whichever user is logged in when
        // formatting runs.
        val formatter = formatterFactory.formatter().forLoggedInUser()
        return TimeAttributeUtils.formatTimeHtml(value.time, isDateOnly, formatter)
    }
}
