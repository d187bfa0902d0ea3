/*
 * Holds one slice's JSON-bound settings: its query, name, enabled flag, section list and a loose
 * map of named parameters. Typed getters read that map and accept only the runtime type each
 * expects. Attributes, longs and doubles are read from strings, and booleans from real Boolean
 * values. Anything else falls back to the given default, and the single-argument variants throw
 * when no value results. Factory.base builds an unnamed, enabled slice over all items with the
 * base sections.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.rest.data.config.RestSliceQuery
import com.almworks.structure.gantt.rest.data.config.SliceQueryType
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty
import org.codehaus.jackson.map.annotate.JsonDeserialize

data class SliceParams @JsonCreator constructor(
	@JsonProperty("query") val query: RestSliceQuery,
	@JsonProperty("name") val name: String,
	@JsonProperty("enabled") val enabled: Boolean,
	@JsonDeserialize(contentUsing = SliceSectionJsonDeserializer::class)
	@JsonProperty("sections") private val maybeSections: List<GanttConfigKeys.SliceSection>?,
	@JsonProperty("params") val params: Map<String, Any>
) {
	/**
	 * UNKNOWN entries are dropped, and an absent list becomes empty, so callers never see null.
	 */
	val sections: List<GanttConfigKeys.SliceSection>
		@JsonProperty("sections") // on serialization.
		get() = maybeSections?.filter { it != GanttConfigKeys.SliceSection.UNKNOWN } ?: emptyList()

	/**
	 * Throws IllegalStateException when the key is absent or holds a non-String value.
	 */
	fun getString(paramName: String) = getString(paramName, null) ?: error("Probably missing default Gantt Config value for key: $paramName")

	/**
	 * Non-string values, such as JSON numbers, count as missing.
	 */
	fun getString(paramName: String, defaultValue: String?) = params[paramName] as? String ?: defaultValue

	fun <T> getAttribute(paramName: String, desiredFormat: ValueFormat<T>) = getAttribute(paramName)?.`as`(desiredFormat)

	/**
	 * Returns null when the key is absent or not a String.
	 */
	fun getAttribute(paramName: String) = (params[paramName] as? String)?.let(GanttUtils::parseAttributeSpec)

	/**
	 * The string "true" is not accepted and yields the default.
	 */
	fun getBoolean(paramName: String, defaultValue: Boolean) = params[paramName] as? Boolean ?: defaultValue

	fun getLong(paramName: String) = getLong(paramName, null) ?: error("Probably missing default Gantt Config value for key: $paramName")

	/**
	 * Only string values are parsed, so "42" gives 42L but a numeric 42 gives the default. A
	 * non-numeric string throws NumberFormatException.
	 */
	fun getLong(paramName: String, defaultValue: Long?) = (params[paramName] as? String)?.toLong() ?: defaultValue

	fun getDouble(paramName: String) = getDouble(paramName, null) ?: error("Probably missing default Gantt Config value for key: $paramName")

	fun getDouble(paramName: String, defaultValue: Double?) = (params[paramName] as? String)?.toDouble() ?: defaultValue

	@Suppress("UNCHECKED_CAST")
	fun <T> getList(paramName: String, defaultValue: List<T>?): List<T>? {
		// The element type is not checked, so a wrong T fails only when an element is used.
		val value = params[paramName] ?: return defaultValue
		return when (value) {
			is Array<*> -> value.toList() as List<T>
			is List<*> -> value as List<T>
			else -> defaultValue
		}
	}

	companion object Factory {
		@JvmStatic
		fun base(params: Map<String, Any>): SliceParams {
			return SliceParams(
				RestSliceQuery(SliceQueryType.ALL, null, null),
				"",
				true,
				GanttConfigKeys.BASE_SLICE_SECTIONS,
				params
			)
		}
	}
}
