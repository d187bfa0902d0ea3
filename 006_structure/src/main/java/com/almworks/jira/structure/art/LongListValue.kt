/*
 * Wraps a list of Long values as a field value typed LONGLIST; both toJsonParam and toList return
 * the stored list.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

data class LongListValue(override val value: List<Long>) : ArtificialTaskFieldValue() {
	override val type: ArtificialTaskFieldValueType get() = ArtificialTaskFieldValueType.LONGLIST

	override fun toJsonParam(): List<Long> = value

	fun toList(): List<Long> = value
}
