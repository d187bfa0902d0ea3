/*
 * Converts a resource availability model into a serialisable DTO, mapping each entry through
 * AvailabilityEntryDto.fromModel.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.almworks.structure.gantt.resources.ResourceAvailability
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/**
 * Jackson builds instances through the annotated constructor, and the getter annotations fix the
 * output property names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class ResourceAvailabilityDto @JsonCreator constructor(
    @JsonProperty("defaultCapacity") @get:JsonProperty("defaultCapacity") override val defaultCapacity: Int? = null,
    @JsonProperty("entries") @get:JsonProperty("entries") override val entries: List<AvailabilityEntryDto>?
) : RestResourceAvailability {
    companion object {
        /**
         * Always yields a non-null entries list, which is empty when the model has no entries.
         */
        fun fromModel(availability: ResourceAvailability) =
            ResourceAvailabilityDto(availability.defaultCapacity, availability.entries.map { AvailabilityEntryDto.fromModel(it) })
    }
}
