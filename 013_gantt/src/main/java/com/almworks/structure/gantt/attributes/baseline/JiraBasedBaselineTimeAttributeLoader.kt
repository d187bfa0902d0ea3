/*
 * Supplies a Jira-based baseline start or finish time as its raw Long. The shared base loader
 * chooses the value, and this class returns it unchanged.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto

internal class JiraBasedBaselineTimeAttributeLoader(
    spec: AttributeSpec<Long>,
    baselineInfo: BaselineInfo?,
    data: JiraBasedBaselineDataDto,
    startSpec: AttributeSpec<Long>,
    finishSpec: AttributeSpec<Long>
) : AbstractJiraBasedBaselineAttributeLoader<Long>(
    spec,
    baselineInfo,
    data,
    startSpec,
    finishSpec
) {
    /**
     * Only Value instances reach this method, so there is no null or empty case to handle here.
     */
    override fun format(value: JiraBasedAttributeValue.Value): Long = value.time
}
