/*
 * Converts resource availability between its REST DTO and the domain model. Decoding is done here
 * field by field, while encoding is delegated to ResourceAvailabilityDto.fromModel.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.resources.AvailabilityEntry
import com.almworks.structure.gantt.resources.ResourceAvailability
import com.almworks.structure.gantt.rest.data.resources.ResourceAvailabilityDto

internal object ResourceAvailabilityCodec : DtoCodec<ResourceAvailability, ResourceAvailabilityDto> {

    override fun fromDto(dto: ResourceAvailabilityDto): ResourceAvailability {
        return ResourceAvailability(
            dto.defaultCapacity,
            dto.entries?.map { AvailabilityEntry(it.fromDateId, it.toDateId, it.percents) } ?: emptyList()
        )
    }

    override fun toDto(obj: ResourceAvailability): ResourceAvailabilityDto {
        return ResourceAvailabilityDto.fromModel(obj)
    }
}
