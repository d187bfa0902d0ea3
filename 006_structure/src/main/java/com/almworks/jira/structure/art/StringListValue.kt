/*
 * Wraps a list of strings as a field value typed STRINGLIST, handing the stored list out as its
 * JSON parameter.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

data class StringListValue(override val value: List<String>) : ArtificialTaskFieldValue() {
	override val type: ArtificialTaskFieldValueType get() = ArtificialTaskFieldValueType.STRINGLIST

	override fun toJsonParam(): List<String> = value
}
