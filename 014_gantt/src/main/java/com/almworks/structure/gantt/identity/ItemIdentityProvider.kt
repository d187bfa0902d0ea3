/*
 * Public SPI contract mapping a row id to its item identity, semantics value and issue flag.
 */
package com.almworks.structure.gantt.identity

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.annotations.PublicSpi

@PublicSpi
interface ItemIdentityProvider {
	fun getItemId(rowId: Long): ItemIdentity
	fun getSemantics(rowId: Long): Long
	fun isIssue(rowId: Long): Boolean
}
