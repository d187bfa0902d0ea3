/*
 * Jackson form of a baseline bar, keeping the JSON property names fixed on both the constructor
 * and the getters, with converters to and from BaselineBar.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.rest.data.RestBarType
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class BaselineBarDto @JsonCreator constructor(
        @JsonProperty("type") @get:JsonProperty("type") val type: RestBarType,
        @JsonProperty("start") @get:JsonProperty("start") val start: Long,
        @JsonProperty("finish") @get:JsonProperty("finish") val finish: Long,
        @JsonProperty("progress") @get:JsonProperty("progress") val progress: Double?,
        @JsonProperty("isMsAtStart") @get:JsonProperty("isMsAtStart") val isMilestoneAtSameDayStart: Boolean? = null,
        @JsonProperty("startEdgeMilestone") @get:JsonProperty("startEdgeMilestone") val startEdgeMilestone: Long? = null,
        @JsonProperty("finishEdgeMilestone") @get:JsonProperty("finishEdgeMilestone") val finishEdgeMilestone: Long? = null,
) {

    companion object {
        /**
         * The edge milestone fields are dropped, and a missing isMsAtStart becomes false.
         */
        fun fromDto(dto: BaselineBarDto): BaselineBar = BaselineBar(
                dto.type.toBarType(),
                dto.start,
                dto.finish,
                dto.progress,
                dto.isMilestoneAtSameDayStart ?: false
        )

        /**
         * Always writes null for both edge milestone fields.
         */
        fun toDto(bar: BaselineBar): BaselineBarDto = BaselineBarDto(
                RestBarType.of(bar.type),
                bar.start,
                bar.finish,
                bar.progress,
                bar.isMilestoneAtSameDayStart,
                null,
                null)
    }
}
