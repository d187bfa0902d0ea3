/*
 * Converts each ResourceLevelingDataChange variant to its matching DTO variant and back, one
 * branch per variant in each direction. Resources and start dates pass through unchanged. Leveling
 * options go through LevelingOptions.of and LevelingOptionsDto.of. The Store change type travels
 * as a string, written with toString and read with LevelingChangeType.valueOf.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.action.data.LevelingChangeType
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.leveling.LevelingOptions
import com.almworks.structure.gantt.rest.data.leveling.LevelingOptionsDto

object ResourceLevelingDataChangeCodec :
    DtoCodec<ResourceLevelingDataChange, AttributeChangeDto.ResourceLevelingDataChangeDto> {
    override fun fromDto(dto: AttributeChangeDto.ResourceLevelingDataChangeDto): ResourceLevelingDataChange {
        // The when has no else branch, so it must cover every DTO variant; a new variant will not
        // compile until it gets a branch here and in toDto.
        return when (dto) {
            is AttributeChangeDto.ResourceLevelingDataChangeDto.Store -> ResourceLevelingDataChange.Store(
                ganttId = dto.ganttId,
                type = LevelingChangeType.valueOf(dto.changeType),
                clear = dto.clear,
                remove = dto.remove,
                update = dto.update
            )

            is AttributeChangeDto.ResourceLevelingDataChangeDto.Clear -> ResourceLevelingDataChange.Clear(
                dto.resources,
                dto.startDate
            )

            is AttributeChangeDto.ResourceLevelingDataChangeDto.Apply -> ResourceLevelingDataChange.Apply(
                dto.resources,
                LevelingOptions.of(dto.options),
                dto.startDate
            )
        }
    }

    override fun toDto(obj: ResourceLevelingDataChange): AttributeChangeDto.ResourceLevelingDataChangeDto {
        // Store is built positionally below, so the arguments follow the DTO constructor's order,
        // with the type string before ganttId, unlike the named order in fromDto.
        return when (obj) {
            is ResourceLevelingDataChange.Apply -> AttributeChangeDto.ResourceLevelingDataChangeDto.Apply(
                obj.resources,
                LevelingOptionsDto.of(obj.options),
                obj.startDate
            )

            is ResourceLevelingDataChange.Clear -> AttributeChangeDto.ResourceLevelingDataChangeDto.Clear(
                obj.resources,
                obj.startDate
            )

            is ResourceLevelingDataChange.Store -> AttributeChangeDto.ResourceLevelingDataChangeDto.Store(
                obj.type.toString(),
                obj.ganttId,
                obj.clear,
                obj.remove,
                obj.update,
            )
        }
    }
}
