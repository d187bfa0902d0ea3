/*
 * Jackson-mapped storage record for one availability span: a from date id, a to date id and a
 * percentage.
 */
package com.almworks.structure.gantt.resources.db

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class AvailabilityEntryDbDto @JsonCreator constructor(
    @JsonProperty("fromDateId") val fromDateId: Int,
    @JsonProperty("toDateId") val toDateId: Int,
    @JsonProperty("percents") val percents: Int
)
