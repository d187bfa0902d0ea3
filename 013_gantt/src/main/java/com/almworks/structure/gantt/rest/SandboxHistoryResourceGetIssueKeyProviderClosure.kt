/*
 * Label lookup over prefetched row attributes. A row with an issue key becomes an issue label with
 * its summary, and a row without a key becomes a summary label; a missing summary becomes an empty
 * string.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.structure.gantt.rest.data.sandbox.history.ItemLabel

internal class SandboxHistoryResourceGetIssueKeyProviderClosure(private val attributeValues: RowValues)
    : (Long) -> ItemLabel {

    override operator fun invoke(rowId: Long): ItemLabel {
        val issueKey = attributeValues.get<String>(rowId, SharedAttributeSpecs.KEY)
        val summary = attributeValues.get<String>(rowId, SharedAttributeSpecs.SUMMARY) ?: ""
        return if (issueKey != null) ItemLabel.Issue(issueKey, summary) else ItemLabel.Summary(summary)
    }

}
