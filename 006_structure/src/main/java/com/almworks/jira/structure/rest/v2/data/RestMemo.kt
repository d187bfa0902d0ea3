/*
 * Holds a memo's name and free-form params as a JAXB bean and flattens them into one ordered
 * key-value map for the REST layer. A "timetracking" param becomes separate estimate keys. Set the
 * fields with create or the setters before calling asValues.
 */
package com.almworks.jira.structure.rest.v2.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestMemo {
    @XmlElement
    var name: String? = null

    @XmlElement
    var params: Map<String, Any>? = null

    fun asValues(): Map<String, Any?> {
        // A LinkedHashMap keeps insertion order, so the name comes first and params follow in
        // their own order; a later put on the same key overwrites the earlier one.
        val values = LinkedHashMap<String, Any?>()
        // A null name adds no key at all.
        addValue(REST_NAME, name, values)
        convertParams(params, values)
        return values
    }

    private fun addValue(name: String, value: Any?, values: MutableMap<String, Any?>) {
        if (value != null) {
            values.put(name, value)
        }
    }

    // "timetracking" is expanded into its individual estimate keys; a null value clears all of them
    private fun convertParams(params: Map<String, Any>?, values: MutableMap<String, Any?>) {
        params?.forEach {
            if ("timetracking" == it.key) {
                val value = it.value
                if (value != null) {
                    // For example, {"timetracking": {"timeestimate": "2h"}} gives
                    // values["timeestimate"] = "2h". Each inner key must be a String and each
                    // value a String or null, or the cast throws.
                    for ((key, value1) in value as Map<*, *>) {
                        values.put(key as String, value1 as String?)
                    }
                } else {
                    timetrackingKeys.forEach { values[it] = null }
                }
            } else {
                values.put(it.key, it.value)
            }
        }
    }

    companion object {
        private val timetrackingKeys = arrayOf(REST_REMAINING_ESTIMATE, REST_ORIGINAL_ESTIMATE, REST_TIMESPENT)

        fun create(name: String, params: Map<String, Any>?) : RestMemo {
            return RestMemo().apply {
                this@apply.name = name
                this@apply.params = params
            }
        }
    }
}
