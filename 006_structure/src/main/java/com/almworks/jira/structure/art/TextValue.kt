/*
 * Wraps a string as a field value typed TEXT; it differs from StringValue only in the type it
 * reports.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

data class TextValue(override val value: String) : ArtificialTaskFieldValue() {
	override val type: ArtificialTaskFieldValueType get() = ArtificialTaskFieldValueType.TEXT

	override fun toJsonParam(): String = value
}
