/*
 * Converts bar attribute changes between the domain form, keyed by row id, and a DTO form keyed by
 * ganttId, in both directions. Encoding maps the row id through the resolver's fromRowId. It also
 * turns the untyped value of a BarAttributesAOChange into a field DTO whose class fixes the
 * value's type. Decoding takes the reverse path through toRowId and the of factories of
 * LevelingDelayAOChange and BarAttributesAOChange. The resolver passed in is the only state held.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.BarAttributeFieldToUpdate
import com.almworks.structure.gantt.action.data.BarAttributesAOChange
import com.almworks.structure.gantt.action.data.LevelingDelayAOChange
import com.almworks.structure.gantt.sandbox.codec.AttributeChangeDto.BarAttributeChangeDto
import com.almworks.structure.gantt.sandbox.codec.AttributeChangeDto.BarAttributeChangeDto.BarAttributeAO
import com.almworks.structure.gantt.sandbox.codec.AttributeChangeDto.BarAttributeChangeDto.LevelingDelayAO
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.AutoScheduledFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.DurationFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.EstimateFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.LevelingPriorityFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.ManualFinishFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.ManualStartFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.MaxCapacityFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.MilestoneDateFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.RapidViewIdFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.ResourceItemIdFieldDto
import com.almworks.structure.gantt.sandbox.codec.BarAttributeFieldToUpdateDto.SprintIdFieldDto

/**
 * AttributeChangeCodec creates a new instance for each bar change it handles. Because the resolver
 * is the only state kept, each instance behaves the same.
 */
class BarAttributeChangeCodec(private val rowIdResolver: GanttIdentityRowIdResolver) :
    DtoCodec<BarAttributeChange, BarAttributeChangeDto> {

    /**
     * Branch order matters: LevelingDelayAOChange is tested before BarAttributesAOChange<*>, so a
     * change that matches both checks is encoded as LevelingDelayAO, with its value and type
     * carried over unchanged. Any other BarAttributeChange throws IllegalArgumentException naming
     * its runtime class.
     */
    override fun toDto(obj: BarAttributeChange): BarAttributeChangeDto = when(obj) {
        is LevelingDelayAOChange -> BarAttributeChangeDto.LevelingDelayAO(
            ganttId = rowIdResolver.fromRowId(obj.rowId),
            value = obj.value,
            changeType = obj.type,
        )
        is BarAttributesAOChange<*> -> BarAttributeChangeDto.BarAttributeAO(
            ganttId = rowIdResolver.fromRowId(obj.rowId),
            changeType = obj.type,
            field = when (obj.fieldToUpdate) {
                // Each cast checks only the nullable target type. A null value passes through as
                // null, while a value of another type (say an Int where Long? is expected) fails
                // here with ClassCastException. The DTO class chosen records which field the value
                // belongs to.
                BarAttributeFieldToUpdate.AutoScheduledField -> BarAttributeFieldToUpdateDto.AutoScheduledFieldDto(obj.value as Boolean?)
                // Example: a DurationField change with value 3600000L becomes
                // DurationFieldDto(3600000L), and its row id is replaced by the ganttId the
                // resolver returns for it.
                BarAttributeFieldToUpdate.DurationField -> BarAttributeFieldToUpdateDto.DurationFieldDto(obj.value as Long?)
                BarAttributeFieldToUpdate.EstimateField -> BarAttributeFieldToUpdateDto.EstimateFieldDto(obj.value as Long?)
                // Leveling priority is the one Int-typed field, so a boxed Long stored here would
                // fail this cast.
                BarAttributeFieldToUpdate.LevelingPriorityField -> BarAttributeFieldToUpdateDto.LevelingPriorityFieldDto(obj.value as Int?)
                BarAttributeFieldToUpdate.ManualFinishField -> BarAttributeFieldToUpdateDto.ManualFinishFieldDto(obj.value as Long?)
                BarAttributeFieldToUpdate.ManualStartField -> BarAttributeFieldToUpdateDto.ManualStartFieldDto(obj.value as Long?)
                // Max capacity is the only fractional field, held as Double?, so a Long value
                // would not pass this cast.
                BarAttributeFieldToUpdate.MaxCapacityField -> BarAttributeFieldToUpdateDto.MaxCapacityFieldDto(obj.value as Double?)
                BarAttributeFieldToUpdate.MilestoneDateField -> BarAttributeFieldToUpdateDto.MilestoneDateFieldDto(obj.value as Long?)
                BarAttributeFieldToUpdate.RapidViewIdField -> BarAttributeFieldToUpdateDto.RapidViewIdFieldDto(obj.value as Long?)
                // Resource item id is the only String-valued field; the other ids here, rapid view
                // and sprint, are Long.
                BarAttributeFieldToUpdate.ResourceItemIdField -> BarAttributeFieldToUpdateDto.ResourceItemIdFieldDto(obj.value as String?)
                BarAttributeFieldToUpdate.SprintIdField -> BarAttributeFieldToUpdateDto.SprintIdFieldDto(obj.value as Long?)
                else -> throw IllegalArgumentException("Unsupported change: ${obj::class.java.simpleName}")
            }
        )
        else -> throw IllegalArgumentException("Unsupported change: ${obj::class.java.simpleName}")
    }

    /**
     * Neither the when over dto nor the when over dto.field has an else, so the compiler requires
     * every DTO subtype to be handled, and a new field DTO without a branch here stops the build.
     * Each field branch reverses its encoding branch: it pairs the DTO with its
     * BarAttributeFieldToUpdate constant and resolves the ganttId back to a row id through
     * toRowId.
     */
    override fun fromDto(dto: BarAttributeChangeDto): BarAttributeChange = when (dto) {
        is LevelingDelayAO ->
            LevelingDelayAOChange.of(
                type = dto.changeType,
                rowId = rowIdResolver.toRowId(dto.ganttId),
                value = dto.value
            )

        is BarAttributeAO -> when (dto.field) {
            is AutoScheduledFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.AutoScheduledField,
                dto.field.value
            )

            is DurationFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.DurationField,
                dto.field.value
            )

            is EstimateFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.EstimateField,
                dto.field.value
            )

            is LevelingPriorityFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.LevelingPriorityField,
                dto.field.value
            )

            is ManualFinishFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.ManualFinishField,
                dto.field.value
            )

            is ManualStartFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.ManualStartField,
                dto.field.value
            )

            is MaxCapacityFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.MaxCapacityField,
                dto.field.value
            )

            is MilestoneDateFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.MilestoneDateField,
                dto.field.value
            )

            is RapidViewIdFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.RapidViewIdField,
                dto.field.value
            )

            is ResourceItemIdFieldDto -> BarAttributesAOChange.of(
                dto.changeType,
                rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.ResourceItemIdField,
                dto.field.value
            )

            is SprintIdFieldDto -> BarAttributesAOChange.of(
                dto.changeType, rowIdResolver.toRowId(dto.ganttId),
                BarAttributeFieldToUpdate.SprintIdField,
                dto.field.value
            )
        }
    }
}
