/*
 * Converts resource availability between the domain model and a Jackson-mapped storage form,
 * copying the default capacity and every entry field by field in both directions.
 */
package com.almworks.structure.gantt.resources.db

import com.almworks.structure.gantt.resources.AvailabilityEntry
import com.almworks.structure.gantt.resources.ResourceAvailability
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * defaultCapacity is nullable, and both conversions carry a null through unchanged.
 */
data class ResourceAvailabilityDbDto @JsonCreator constructor(
    @JsonProperty("defaultCapacity") val defaultCapacity: Int?,
    @JsonProperty("entries") val entries: List<AvailabilityEntryDbDto> = emptyList()
) {
    companion object {
        @JvmStatic
        fun fromModel(model: ResourceAvailability): ResourceAvailabilityDbDto {
            return ResourceAvailabilityDbDto(
                defaultCapacity = model.defaultCapacity,
                entries = model.entries.map {
                    // Entry order is kept because map walks the list in sequence, so spans are
                    // stored in the model's order.
                    AvailabilityEntryDbDto(
                        fromDateId = it.fromDateId,
                        toDateId = it.toDateId,
                        percents = it.percents
                    )
                }
            )
        }

        /**
         * Inverse of fromModel; the stored ids and percents are copied without any checks on their
         * values.
         */
        @JvmStatic
        fun toModel(dto: ResourceAvailabilityDbDto): ResourceAvailability {
            return ResourceAvailability(
                defaultCapacity = dto.defaultCapacity,
                entries = dto.entries.map {
                    AvailabilityEntry(
                        fromDateId = it.fromDateId,
                        toDateId = it.toDateId,
                        percents = it.percents
                    )
                }
            )
        }
    }
}
