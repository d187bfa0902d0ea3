/*
 * Holds one field update: the field name, its value and a delete flag, which defaults to false.
 */
package com.almworks.jira.structure.art

data class UpdateTaskRequest(
	val field: String = "",
	val value: Any? = null,
	val delete: Boolean? = false)
