/*
 * Holds a baseline time read from a Jira-based attribute and always keeps the spec it came from,
 * even when no time exists.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec

sealed class JiraBasedAttributeValue {
    abstract val spec: AttributeSpec<Long>

    data class Empty(override val spec: AttributeSpec<Long>): JiraBasedAttributeValue()

    data class Value(val time: Long, override val spec: AttributeSpec<Long>): JiraBasedAttributeValue()

    companion object {
        // A null time gives Empty, so callers still know which spec had no value.
        fun of(time: Long?, spec: AttributeSpec<Long>) =
            if (time != null) Value(time, spec) else Empty(spec)
    }
}
