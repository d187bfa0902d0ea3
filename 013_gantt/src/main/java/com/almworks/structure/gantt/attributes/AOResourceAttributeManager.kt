package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.resources.ResourceAttributeChange
import com.almworks.structure.gantt.resources.db.ResourceAvailabilityDbDto
import com.almworks.structure.gantt.util.JsonUtil

/**
 * Returns null for a null change or a null availability, so absent values never produce a JSON
 * string.
 */
fun ResourceAttributeChange.Availability?.toJson(): String? {
    return this?.availability?.let { JsonUtil.toJson(ResourceAvailabilityDbDto.fromModel(it)) }
}
