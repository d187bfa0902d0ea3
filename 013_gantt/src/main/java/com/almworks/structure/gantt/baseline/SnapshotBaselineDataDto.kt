/*
 * Converts snapshot baseline data to and from a Jackson-mapped form: fromDto builds
 * SnapshotBaselineData from the DTO, and toDto builds the DTO back, each passing every bar through
 * BaselineBarDto and copying the range's start and finish.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.TimestampRange
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Names on both constructor and getter keep the JSON keys "bars", "duplicateBars" and "range" the
 * same when reading and writing.
 */
data class SnapshotBaselineDataDto @JsonCreator constructor(
    @JsonProperty("bars") @get:JsonProperty("bars") val bars: Map<String, BaselineBarDto>,
    @JsonProperty("duplicateBars") @get:JsonProperty("duplicateBars") val duplicateBars: Map<String, List<BaselineBarDto>>,
    @JsonProperty("range") @get:JsonProperty("range") val range: TimestampRange
) : BaselineDataDto() {
    companion object {
        /**
         * Map keys are kept as they are; only values are converted, and each duplicate list keeps
         * its order.
         */
        fun fromDto(dto: SnapshotBaselineDataDto) = SnapshotBaselineData(
            dto.bars.mapValues { BaselineBarDto.fromDto(it.value) },
            dto.duplicateBars.mapValues { it.value.map(BaselineBarDto::fromDto) },
            SnapshotTimestampRange(start = dto.range.start, finish = dto.range.finish)
        )

        fun toDto(obj: SnapshotBaselineData) = SnapshotBaselineDataDto(
            obj.bars.mapValues { BaselineBarDto.toDto(it.value) },
            obj.duplicateBars.mapValues { it.value.map(BaselineBarDto::toDto) },
            TimestampRange(obj.range.start, obj.range.finish)
        )
    }
}
