/*
 * Wraps a single string as a field value typed STRING and uses that string as its JSON parameter.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

data class StringValue(override val value: String) : ArtificialTaskFieldValue() {
	override val type: ArtificialTaskFieldValueType get() = ArtificialTaskFieldValueType.STRING

	override fun toJsonParam(): String = value
}
