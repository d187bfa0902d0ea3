/*
 * Answers identity questions for a row id by fetching the row from the RowRetriever anew on each
 * call.
 */
package com.almworks.structure.gantt.identity

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.RowRetriever
import com.almworks.structure.gantt.GanttIdFactory

class ItemForestIdentityProvider(
	private val rowRetriever: RowRetriever,
	private val idFactory: GanttIdFactory,
) : ItemIdentityProvider {
	override fun getItemId(rowId: Long): ItemIdentity {
		return rowRetriever.getRow(rowId).itemId
	}

	override fun getSemantics(rowId: Long): Long {
		return rowRetriever.getRow(rowId).semantics
	}

	/**
	 * A row counts as an issue when its item type equals the factory's issue item type.
	 */
	override fun isIssue(rowId: Long): Boolean =
		idFactory.issueItemType == getItemId(rowId).itemType
}
