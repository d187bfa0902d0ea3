/*
 * Wraps an ApplicationUser as a field value typed USER; its JSON parameter is the user's key
 * rather than the user object.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType
import com.atlassian.jira.user.ApplicationUser

data class UserValue(override val value: ApplicationUser) : ArtificialTaskFieldValue() {
	override val type: ArtificialTaskFieldValueType get() = ArtificialTaskFieldValueType.USER

	override fun toJsonParam(): String = value.key
}
