/*
 * Holds one slice's settings (query, name, enabled flag, sections) and reads typed values by key
 * from a raw parameter map. Strings and booleans are read as stored. Longs, ints and doubles must
 * be stored as strings and are parsed. Attributes are strings parsed into attribute specs. Each
 * getter without a default calls its overload with a null default and throws IllegalStateException
 * when nothing is found.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.atlassian.annotations.PublicApi
import org.jetbrains.annotations.Contract

@PublicApi
data class SliceParams(
    val query: SliceQueryDescription,
    val name: String,
    val enabled: Boolean,
    val sections: List<GanttConfigKeys.SliceSection>,
    val params: Map<String, Any?>
) {
    fun getString(paramName: String): String {
        return getString(paramName, null)
            ?: error("Probably missing default Gantt Config value for key: $paramName")
    }

    @Contract("_, !null -> !null")
    fun getString(paramName: String, defaultValue: String?): String? {
        // A value that is present but not a String, such as a Boolean, is treated like a missing
        // key and yields the default.
        return params[paramName] as? String ?: defaultValue
    }

    fun <T> getAttribute(paramName: String, desiredFormat: ValueFormat<T>): AttributeSpec<T>? {
        return getAttribute(paramName)?.`as`(desiredFormat)

    }

    fun getAttribute(paramName: String): AttributeSpec<*>? {
        return getString(paramName, defaultValue = null)?.let(GanttAttributeUtils::parseAttributeSpec)
    }

    fun getBoolean(paramName: String, defaultValue: Boolean): Boolean {
        // Expects a real Boolean; the string "true" falls back to the default.
        return params[paramName] as? Boolean ?: defaultValue
    }

    fun getLong(paramName: String): Long {
        return getLong(paramName, null)
            ?: error("Probably missing default Gantt Config value for key: $paramName")
    }

    fun getInt(paramName: String): Int {
        return getInt(paramName, null)
            ?: error("Probably missing default Gantt Config value for key: $paramName")
    }

    @Contract("_, !null -> !null")
    fun getLong(paramName: String, defaultValue: Long?): Long? {
        // A non-numeric string throws NumberFormatException instead of returning the default.
        return (params[paramName] as? String)?.toLong() ?: defaultValue
    }

    @Contract("_, !null -> !null")
    fun getInt(paramName: String, defaultValue: Int?): Int? {
        return (params[paramName] as? String)?.toInt() ?: defaultValue
    }

    fun getDouble(paramName: String): Double {
        return getDouble(paramName, null)
            ?: error("Probably missing default Gantt Config value for key: $paramName")
    }

    @Contract("_, !null -> !null")
    fun getDouble(paramName: String, defaultValue: Double?): Double? {
        return (params[paramName] as? String)?.toDouble() ?: defaultValue
    }

    @Contract("_, !null -> !null")
    fun <T> getList(paramName: String, defaultValue: List<T>?): List<T>? {
        val value = params[paramName] ?: return defaultValue
        // Element types are not checked, so a wrong T fails only when elements are read.
        return when (value) {
            is Array<*> -> value.toList() as List<T>
            is List<*> -> value as List<T>
            else -> defaultValue
        }
    }
}
