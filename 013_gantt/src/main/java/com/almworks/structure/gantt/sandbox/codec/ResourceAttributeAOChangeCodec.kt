/*
 * Converts resource attribute changes both ways between the domain ResourceAttributeAOChange and
 * its DTO. The DTO states which field changed through a subtype of
 * ResourceAttributeFieldToUpdateDto, with a typed value. The domain object pairs a field marker
 * with an untyped value, and each branch maps one subtype to one marker. Availability values go
 * through ResourceAvailabilityCodec, and the other values are copied unchanged.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.action.data.ResourceAttributeAOChange
import com.almworks.structure.gantt.action.data.ResourceAttributeFieldToUpdate
import com.almworks.structure.gantt.resources.ResourceAvailability

internal object ResourceAttributeAOChangeCodec :
    DtoCodec<ResourceAttributeAOChange<*>, AttributeChangeDto.ResourceAttributeAOChangeDto> {
    override fun fromDto(dto: AttributeChangeDto.ResourceAttributeAOChangeDto): ResourceAttributeAOChange<*> {
        // The when covers the sealed DTO subtypes and must be exhaustive, so a new subtype will
        // not compile until it has a branch here. A null value stays null and is never decoded.
        return when (dto.field) {
            is ResourceAttributeFieldToUpdateDto.AvailabilityFieldDto -> ResourceAttributeAOChange.of(
                dto.changeType,
                dto.resourceItemId,
                ResourceAttributeFieldToUpdate.AvailabilityField,
                dto.field.value?.let { ResourceAvailabilityCodec.fromDto(it) }
            )
            is ResourceAttributeFieldToUpdateDto.CalendarFieldDto -> ResourceAttributeAOChange.of(
                dto.changeType,
                dto.resourceItemId,
                ResourceAttributeFieldToUpdate.CalendarField,
                dto.field.value
            )
            is ResourceAttributeFieldToUpdateDto.DefaultCapacityFieldDto -> ResourceAttributeAOChange.of(
                dto.changeType,
                dto.resourceItemId,
                ResourceAttributeFieldToUpdate.DefaultCapacityField,
                dto.field.value
            )
            is ResourceAttributeFieldToUpdateDto.ZoneFieldDto -> ResourceAttributeAOChange.of(
                dto.changeType,
                dto.resourceItemId,
                ResourceAttributeFieldToUpdate.ZoneField,
                dto.field.value
            )
        }
    }

    override fun toDto(obj: ResourceAttributeAOChange<*>): AttributeChangeDto.ResourceAttributeAOChangeDto {
        val field: ResourceAttributeFieldToUpdateDto = with(obj.fieldToUpdate) {
            // Each value is cast to the type its DTO field expects. A value of any other type
            // throws ClassCastException, and null passes every one of these nullable casts.
            when (this) {
                // value is star-projected, so the cast to ResourceAvailability is not checked at
                // compile time. Only a non-null value is converted.
                ResourceAttributeFieldToUpdate.AvailabilityField -> ResourceAttributeFieldToUpdateDto.AvailabilityFieldDto(
                    obj.value?.let { ResourceAvailabilityCodec.toDto(it as ResourceAvailability) }
                )
                ResourceAttributeFieldToUpdate.CalendarField -> ResourceAttributeFieldToUpdateDto.CalendarFieldDto(obj.value as Long?)
                ResourceAttributeFieldToUpdate.DefaultCapacityField -> ResourceAttributeFieldToUpdateDto.DefaultCapacityFieldDto(
                    obj.value as Int?
                )
                ResourceAttributeFieldToUpdate.ZoneField -> ResourceAttributeFieldToUpdateDto.ZoneFieldDto(obj.value as String?)
            }
        }
        return AttributeChangeDto.ResourceAttributeAOChangeDto(obj.resourceItemId, field, obj.type)
    }

}
