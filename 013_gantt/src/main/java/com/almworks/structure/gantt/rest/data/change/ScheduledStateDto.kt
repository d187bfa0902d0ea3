package com.almworks.structure.gantt.rest.data.change

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A bar's scheduling state as the client sends it in a scheduling or conflict change.
 */
data class ScheduledStateDto @JsonCreator constructor(
  @JsonProperty("startDateTimeId") override val startDateTimeId: Long?,
  @JsonProperty("finishDateTimeId") override val finishDateTimeId: Long?,
  @JsonProperty("milestoneId") override val milestoneId: Long?,
  @JsonProperty("estimate") override val estimate: Long?,
  @JsonProperty("duration") override val duration: Long?,
  @JsonProperty("levelingDelay") override val levelingDelay: Long?,
  @JsonProperty("autoSchedule") override val autoSchedule: Boolean,
  @JsonProperty("defaultEstimateUsed") override val defaultEstimateUsed: Boolean?
) : RestScheduledState
