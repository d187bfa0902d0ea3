/*
 * Parses a JSON attribute spec string into an AttributeSpec, resolving its format by id, and
 * returns null when the spec cannot be used.
 */
package com.almworks.structure.gantt.util

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger by lazy { LoggerFactory.getLogger("com.almworks.structure.gantt.util") }

fun String.asResourceSpec() : AttributeSpec<Any>? {
    val restSpec = JsonUtil.fromJson(this, RestAttributeSpec::class.java)

    // A null parse result returns at once, without the warning below.
    if (restSpec == null)
        return null

    // The user format is matched by its id first; any other id goes through
    // ValueFormat.getStandardFormat.
    var format: ValueFormat<*>? = if (CoreAttributeSpecs.Format.USER.formatId == restSpec.format)
        CoreAttributeSpecs.Format.USER
    else
        ValueFormat.getStandardFormat(restSpec.format)

    // Both a non-empty id and a resolved format are needed; otherwise the spec is logged as a
    // warning and null is returned.
    if (restSpec.id.isNotEmpty() && format != null) {
        @Suppress("UNCHECKED_CAST")
        return AttributeSpec(restSpec.id, format as ValueFormat<Any>, restSpec.params)
    }

    logger.warn("Cannot parse attribute spec for Gantt resources $restSpec")
    return null
}
