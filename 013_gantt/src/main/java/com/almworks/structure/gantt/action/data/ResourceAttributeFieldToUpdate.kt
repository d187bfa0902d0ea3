/*
 * Maps each editable resource attribute to its database column name and to a getter/setter pair on
 * ResourceAttributesAO. update swaps in a new value and returns the old one, which the action
 * handler uses to build the inverse change. Availability and default capacity share state. The
 * capacity lives both in its own column and inside the availability JSON, and each of the two
 * setters keeps both copies in step.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.resources.ResourceAvailability
import com.almworks.structure.gantt.resources.db.ResourceAvailabilityDbDto
import com.almworks.structure.gantt.storage.entity.ResourceAttributesAO
import com.almworks.structure.gantt.util.JsonUtil

sealed class ResourceAttributeFieldToUpdate<T>(val fieldName: String) {
    abstract fun getValue(ao: ResourceAttributesAO): T?

    abstract fun setValue(ao: ResourceAttributesAO, value: T?)

    /**
     * Reads before writing, so the returned value is the one in place before this call.
     */
    fun update(target: ResourceAttributesAO, value: T?): T? {
        val result = getValue(target)
        setValue(target, value)
        return result
    }

    object ZoneField : ResourceAttributeFieldToUpdate<String>("C_ZONE_ID") {
        override fun getValue(ao: ResourceAttributesAO): String? = ao.zoneId

        override fun setValue(ao: ResourceAttributesAO, value: String?) {
            ao.zoneId = value
        }
    }

    object CalendarField : ResourceAttributeFieldToUpdate<Long>("C_CALENDAR_ID") {
        override fun getValue(ao: ResourceAttributesAO): Long? = ao.calendarId

        override fun setValue(ao: ResourceAttributesAO, value: Long?) {
            ao.calendarId = value
        }
    }

    object AvailabilityField : ResourceAttributeFieldToUpdate<ResourceAvailability>("C_AVAILABILITY") {
        /**
         * Decodes the stored JSON, and an availability whose entries list is empty reads as null.
         */
        override fun getValue(ao: ResourceAttributesAO): ResourceAvailability? =
            ao.availability
                ?.let { JsonUtil.fromJson(it, ResourceAvailabilityDbDto::class.java) }
                ?.let { ResourceAvailabilityDbDto.toModel(it) }
                ?.let { if (it.entries.isNotEmpty()) it else null }

        override fun setValue(ao: ResourceAttributesAO, value: ResourceAvailability?) {
            // When the capacity column and the incoming entries are both null, the JSON column is
            // cleared. Otherwise the JSON always carries the column's capacity, which overrides
            // any capacity inside value.
            if (ao.defaultCapacity != null || value?.entries != null) {
                (value?.copy(defaultCapacity = ao.defaultCapacity)
                    ?: ResourceAvailability(defaultCapacity = ao.defaultCapacity))
                    .let { ResourceAvailabilityDbDto.fromModel(it) }
                    .also { ao.availability = JsonUtil.toJson(it) }
            } else {
                ao.availability = null
            }
        }
    }

    object DefaultCapacityField : ResourceAttributeFieldToUpdate<Int>("C_DEFAULT_CAPACITY") {
        override fun getValue(ao: ResourceAttributesAO): Int? = ao.defaultCapacity

        override fun setValue(ao: ResourceAttributesAO, value: Int?) {
            // The capacity column is set first, so the JSON rewrite below uses the same value.
            ao.defaultCapacity = value
            // Copies the new capacity into the stored availability JSON, or starts a JSON holding
            // only the capacity when none is stored. For example, with no JSON and a value of 5,
            // the DTO has defaultCapacity 5. If both are null, the JSON stays null.
            if (ao.availability != null || value != null) {
                (ao.availability
                    ?.let { JsonUtil.fromJson(it, ResourceAvailabilityDbDto::class.java) }
                    ?.copy(defaultCapacity = value)
                    ?: ResourceAvailabilityDbDto(defaultCapacity = value))
                    .also { ao.availability = JsonUtil.toJson(it) }
            }
        }
    }
}
