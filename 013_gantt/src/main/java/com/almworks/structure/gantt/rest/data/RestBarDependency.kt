package com.almworks.structure.gantt.rest.data

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A dependency as a dependency change names it; its target row is what the change's readers use.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RestBarDependency @JsonCreator constructor(
  @JsonProperty("target") val target: Long
)
