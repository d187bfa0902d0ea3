/*
 * Holds one leveling run as a Jackson-bound record whose constructor parameters and getters use
 * identical JSON names, so reading and writing go through the same fields.
 */
package com.almworks.structure.gantt.leveling

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Identity, ownership and request settings of the run are immutable, while progress sits apart as
 * mutable state.
 */
data class LevelingInfo @JsonCreator constructor(
    @JsonProperty("ganttId") @get:JsonProperty("ganttId") val ganttId: Long,
    @JsonProperty("structureId") @get:JsonProperty("structureId") val structureId: Long,
    @JsonProperty("startTimestamp") @get:JsonProperty("startTimestamp") val startTimestamp: Long,
    @JsonProperty("nodeId") @get:JsonProperty("nodeId") val nodeId: String,
    @JsonProperty("version") @get:JsonProperty("version") val version: Long,
    @JsonProperty("userKey") @get:JsonProperty("userKey") val userKey: String,
    @JsonProperty("startDay") @get:JsonProperty("startDay") val startDay: Int = 0,
    @JsonProperty("resources") @get:JsonProperty("resources") val resources: List<String> = emptyList(),
    @JsonProperty("options") @get:JsonProperty("options") val options: Map<String, String>,
    @JsonProperty("requestType") @get:JsonProperty("requestType") val requestType: String
) {

    /**
     * Excluded from JSON, so progress is never written out, and an instance read from JSON starts
     * at 0 until set.
     */
    @JsonIgnore
    var progress: Byte = 0
}
