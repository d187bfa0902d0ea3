/*
 * JSON form of the leveling delays, keyed by string ids so Jackson can bind it through the
 * "delays" property. empty() returns a new mutable HashMap each call, so callers can add entries
 * without sharing state.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.backup.dto.ResourceLevelingDelaysDto
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class ResourceLevelingDelaysBean @JsonCreator constructor(@param:JsonProperty("delays") @get:JsonProperty("delays") override val delays: MutableMap<String, Long>): ResourceLevelingDelaysDto {
    companion object {
        fun empty(): ResourceLevelingDelaysBean {
            return ResourceLevelingDelaysBean(HashMap())
        }
    }
}
