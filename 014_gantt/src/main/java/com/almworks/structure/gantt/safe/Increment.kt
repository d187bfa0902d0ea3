package com.almworks.structure.gantt.safe

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Represent a ProgramIncrement
 */
data class Increment @JsonCreator constructor(
        @JsonProperty("name") val name: String,
        @JsonProperty("fromDateId") val fromDateId: Long,
        @JsonProperty("toDateId") val toDateId: Long)
