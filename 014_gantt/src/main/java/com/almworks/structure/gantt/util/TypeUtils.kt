/*
 * Reads Long or String values from untyped parameter maps; only Int and Long count as longs, and
 * other numbers give null.
 */
package com.almworks.structure.gantt.util

object TypeUtils {
    @JvmStatic
    fun asLong(value: Any?): Long? =
        when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

    @JvmStatic
    fun getLongParameter(params: Map<*, *>, key: String): Long? = asLong(params[key])

    @JvmStatic
    fun getStringParameter(params: Map<*, *>, key: String): String? = params[key] as? String
}
