/*
 * Wraps a single Long as a field value typed NUMERIC, passing the number unchanged as its JSON
 * parameter.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

data class LongValue(override val value: Long) : ArtificialTaskFieldValue() {
	override val type: ArtificialTaskFieldValueType get() = ArtificialTaskFieldValueType.NUMERIC

	override fun toJsonParam(): Long = value
}
