/*
 * Gives JiraBasedBaselineData a JSON form with Jackson: the start and finish date specs and two
 * milestone flags, plus companion functions that copy these four fields across in either
 * direction.
 */
package com.almworks.structure.gantt.baseline

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class JiraBasedBaselineDataDto
@JsonCreator constructor(@get:JsonProperty("startDateSpec") @param:JsonProperty("startDateSpec") val startDateSpec: String?,
                         @get:JsonProperty("finishDateSpec") @param:JsonProperty("finishDateSpec") val finishDateSpec: String?,
                         @get:JsonProperty("singleStartAsMilestone") @param:JsonProperty("singleStartAsMilestone") val singleStartAsMilestone: Boolean,
                         @get:JsonProperty("singleFinishAsMilestone") @param:JsonProperty("singleFinishAsMilestone") val singleFinishAsMilestone: Boolean)
  : BaselineDataDto() {

  companion object {
    fun fromDto(dto: JiraBasedBaselineDataDto) =
      JiraBasedBaselineData(dto.startDateSpec, dto.finishDateSpec, dto.singleStartAsMilestone, dto.singleFinishAsMilestone)

    fun toDto(obj: JiraBasedBaselineData) =
      JiraBasedBaselineDataDto(obj.startDateSpec, obj.finishDateSpec, obj.singleStartAsMilestone, obj.singleFinishAsMilestone)
  }
}
