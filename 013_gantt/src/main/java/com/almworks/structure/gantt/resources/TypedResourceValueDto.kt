/*
 * Jackson form of TypedResourceValue with fixed JSON names "resourceKey" and "type"; the companion
 * copies both fields each way, and a null key stays null.
 */
package com.almworks.structure.gantt.resources

import com.fasterxml.jackson.annotation.JsonProperty

data class TypedResourceValueDto(
    @JsonProperty("resourceKey") val resourceKey: String?,
    @JsonProperty("type")val type: String) {

    companion object {
        fun fromDto(dto: TypedResourceValueDto) = TypedResourceValue(resourceKey = dto.resourceKey, type = dto.type)
        fun toDto(obj: TypedResourceValue) = TypedResourceValueDto(resourceKey = obj.resourceKey, type = obj.type)
    }
}
