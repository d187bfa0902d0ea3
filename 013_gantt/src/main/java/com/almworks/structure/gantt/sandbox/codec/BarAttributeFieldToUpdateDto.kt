/*
 * Describes one update to a bar attribute as a JSON object whose "field" property picks one of
 * eleven subtypes and whose "value" property carries the new value. On reading, Jackson takes
 * "field", looks it up in the name table below, and builds the matching data class through its
 * @JsonCreator constructor. Each subtype holds one nullable value, and the Kotlin type of that
 * value sets what JSON number, boolean or string is accepted.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The type name is written to and read from the "field" property, next to "value" in the same
 * object. For example, {"field":"maxUnits","value":2.5} becomes MaxCapacityFieldDto(2.5).
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "field"
)
/**
 * These names are the wire format and differ from the class names, for example "maxUnits",
 * "rapidView" and the all-lowercase "autoscheduled". Renaming a class leaves its name here
 * unchanged. A new subclass needs an entry here, or Jackson has no name to map it from.
 */
@JsonSubTypes(
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.DurationFieldDto::class, name = "duration"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.LevelingPriorityFieldDto::class, name = "levelingPriority"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.AutoScheduledFieldDto::class, name = "autoscheduled"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.MaxCapacityFieldDto::class, name = "maxUnits"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.EstimateFieldDto::class, name = "estimate"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.MilestoneDateFieldDto::class, name = "milestoneDate"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.ManualFinishFieldDto::class, name = "manualFinish"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.ManualStartFieldDto::class, name = "manualStart"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.RapidViewIdFieldDto::class, name = "rapidView"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.SprintIdFieldDto::class, name = "sprint"),
        JsonSubTypes.Type(BarAttributeFieldToUpdateDto.ResourceItemIdFieldDto::class, name = "resource")
)
/**
 * Being sealed, every subtype sits in this class, so a Kotlin when over it can be exhaustive.
 */
sealed class BarAttributeFieldToUpdateDto {
    /**
     * A missing or null "value" gives value = null here, as in every subtype.
     */
    data class DurationFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Long?
    ) : BarAttributeFieldToUpdateDto()

    data class LevelingPriorityFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Int?
    ) : BarAttributeFieldToUpdateDto()

    data class AutoScheduledFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Boolean?
    ) : BarAttributeFieldToUpdateDto()

    data class MaxCapacityFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Double?
    ) : BarAttributeFieldToUpdateDto()

    data class EstimateFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Long?
    ) : BarAttributeFieldToUpdateDto()

    data class MilestoneDateFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Long?
    ) : BarAttributeFieldToUpdateDto()

    data class ManualFinishFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Long?
    ) : BarAttributeFieldToUpdateDto()

    data class ManualStartFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Long?
    ) : BarAttributeFieldToUpdateDto()

    data class RapidViewIdFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Long?
    ) : BarAttributeFieldToUpdateDto()

    data class SprintIdFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: Long?
    ) : BarAttributeFieldToUpdateDto()

    /**
     * This is the only subtype whose value is a String rather than a number or boolean.
     */
    data class ResourceItemIdFieldDto @JsonCreator constructor(
            @JsonProperty("value") val value: String?
    ) : BarAttributeFieldToUpdateDto()
}
