package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.annotations.PublicApi
import kotlin.jvm.JvmStatic
import kotlin.text.replace

/**
 * This class represents identity of a gantt resource.
 */
@PublicApi
class GanttResource private constructor(val id: String) {
	companion object {

		/**
		 * Decodes resource ID from its encoded string representation.
		 *
		 * @param encodedId the encoded ID of the resource
		 * @return a decoded resource ID
		 */
		@JvmStatic
		fun decode(encodedId: String): String {
			// Reverses encode, turning every SLASH_ENCODING back into a slash; a literal
			// SLASH_ENCODING in the original ID would also decode to a slash.
			return encodedId.replace(SLASH_ENCODING, "/")
		}

		/**
		 * Encodes resource ID in order to make it possible to use in structure engine.
		 *
		 * @param id the ID of the resource
		 * @return encoded ID of the resource
		 */
		@JvmStatic
		fun encode(id: String): String {
			// Every slash becomes SLASH_ENCODING, so "a/b" becomes "a&#47;b".
			return id.replace("/", SLASH_ENCODING)
		}

		@JvmStatic
		fun fromEncoded(encodedId: String): GanttResource {
			return GanttResource(decode(encodedId))
		}

		@JvmStatic
		fun fromItemId(itemId: ItemIdentity): GanttResource? {
			// Only string items of the resource type map to a resource; any other item gives null.
			return if ("com.almworks.structure.gantt:type-resource" == itemId.itemType && itemId.isStringId) GanttResource.fromEncoded(itemId.stringId!!) else null
		}

		const val SLASH_ENCODING = "&#47;"
	}
}
