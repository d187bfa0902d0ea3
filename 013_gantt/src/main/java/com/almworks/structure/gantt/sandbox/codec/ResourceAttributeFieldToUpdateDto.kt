/*
 * Defines the JSON shape of the changed field in a resource attribute change. It is a sealed
 * hierarchy whose subtype is written and read through a "field" name property, and each subtype
 * carries one nullable "value" of that field's own type.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.rest.data.resources.ResourceAvailabilityDto
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Jackson writes the subtype name into a "field" property next to "value". For example,
 * ZoneFieldDto("UTC") becomes {"field":"zone","value":"UTC"}, and on reading, that property
 * selects the subclass.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "field"
)
/**
 * These names form the wire format, so renaming one stops JSON written with the old name from
 * being read. DefaultCapacityFieldDto is written as "defaultUnits", not under its class name.
 */
@JsonSubTypes(
    JsonSubTypes.Type(ResourceAttributeFieldToUpdateDto.ZoneFieldDto::class, name = "zone"),
    JsonSubTypes.Type(ResourceAttributeFieldToUpdateDto.CalendarFieldDto::class, name = "calendar"),
    JsonSubTypes.Type(ResourceAttributeFieldToUpdateDto.AvailabilityFieldDto::class, name = "availability"),
    JsonSubTypes.Type(ResourceAttributeFieldToUpdateDto.DefaultCapacityFieldDto::class, name = "defaultUnits"),
)
sealed class ResourceAttributeFieldToUpdateDto {
    /**
     * The annotations on the constructor parameter and on the getter bind reading and writing to
     * the same "value" key.
     */
    data class ZoneFieldDto @JsonCreator constructor (
        @JsonProperty("value") @get:JsonProperty("value") val value: String?
    ) : ResourceAttributeFieldToUpdateDto()

    data class CalendarFieldDto @JsonCreator constructor (
        @JsonProperty("value") @get:JsonProperty("value") val value: Long?
    ) : ResourceAttributeFieldToUpdateDto()

    data class AvailabilityFieldDto @JsonCreator constructor (
        @JsonProperty("value") @get:JsonProperty("value") val value: ResourceAvailabilityDto?
    ) : ResourceAttributeFieldToUpdateDto()

    data class DefaultCapacityFieldDto @JsonCreator constructor (
        @JsonProperty("value") @get:JsonProperty("value") val value: Int?
    ) : ResourceAttributeFieldToUpdateDto()
}
