/*
 * Answers item-identity questions for a row id by looking the row up in the RowManager; isIssue
 * compares the row item's type string with the Structure issue type.
 */
package com.almworks.structure.gantt.spi

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.identity.ItemIdentityProvider

class RowManagerIdentityProvider(val rm: RowManager) : ItemIdentityProvider {
    override fun isIssue(rowId: Long): Boolean {
        return getItemId(rowId).itemType == "com.almworks.jira.structure:type-issue"
    }

    override fun getSemantics(rowId: Long): Long = rm.getRow(rowId).semantics

    override fun getItemId(rowId: Long): ItemIdentity {
        val row = rm.getRow(rowId)
        return row.itemId
    }
}
