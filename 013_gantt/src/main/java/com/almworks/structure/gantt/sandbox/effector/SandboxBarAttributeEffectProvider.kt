package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.StoredEffect

internal fun StoredEffect.Builder.setValuesParameters(
    values: Map<String, Any?>
): StoredEffect.Builder {
    // Non-null and null values are stored apart: nulls go in as a key list under "null_values".
    val nonNulls = values.filterValues { it != null }
    val nulls = values.filterValues { it == null }
    // An empty group gets no parameter at all, so an empty map adds nothing.
    if (nonNulls.isNotEmpty()) {
        setParameter("values", nonNulls)
    }
    if (nulls.isNotEmpty()) {
        setParameter("null_values", nulls.keys.toList())
    }
    return this
}
