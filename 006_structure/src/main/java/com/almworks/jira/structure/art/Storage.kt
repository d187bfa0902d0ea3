/*
 * Lists the two storage kinds: a JSON field or a generic field.
 */
package com.almworks.jira.structure.art

enum class Storage {
	JSON_FIELD,
	GENERIC_FIELD
}
