/*
 * Describes attribute changes as a closed set of classes that Jackson can turn to and from JSON.
 * Each class is tagged by a property named "type", and each sealed level lists the tag names of
 * its own subclasses. Bar changes, resource field changes and resource leveling actions form the
 * three branches.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.data.AOChangeType
import com.almworks.structure.gantt.rest.data.leveling.LevelingOptionsDto
import com.almworks.structure.gantt.storage.id.GanttId
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Only the three names listed here map to direct subclasses; any other "type" value cannot be
 * bound to a concrete class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = AttributeChangeDto.BarAttributeChangeDto::class, name = "barAttribute"),
    JsonSubTypes.Type(value = AttributeChangeDto.ResourceAttributeAOChangeDto::class, name = "resourceAttribute"),
    JsonSubTypes.Type(value = AttributeChangeDto.ResourceLevelingDataChangeDto::class, name = "resourceLeveling")
)
sealed class AttributeChangeDto {
    /**
     * These annotations apply to this branch and choose between its two bar leaves by their own
     * names.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = BarAttributeChangeDto.LevelingDelayAO::class, name = "levelingDelayAo"),
        JsonSubTypes.Type(value = BarAttributeChangeDto.BarAttributeAO::class, name = "barAttributeAo")
    )
    sealed class BarAttributeChangeDto: AttributeChangeDto () {
        /**
         * Links one bar field change, found by ganttId, to the kind of change given in changeType.
         */
        data class BarAttributeAO @JsonCreator constructor(
            @JsonProperty("ganttId") val ganttId: GanttId,
            @JsonProperty("field") val field: BarAttributeFieldToUpdateDto,
            @JsonProperty("changeType") val changeType: AOChangeType
        ): BarAttributeChangeDto()

        data class LevelingDelayAO @JsonCreator constructor(
            @JsonProperty("ganttId") val ganttId: GanttId,
            @JsonProperty("value") val value: Long?,
            @JsonProperty("changeType") val changeType: AOChangeType
        ): BarAttributeChangeDto()
    }

    data class ResourceAttributeAOChangeDto @JsonCreator constructor(
        @JsonProperty("resourceItemId") val resourceItemId: ItemIdentity,
        @JsonProperty("field") val field: ResourceAttributeFieldToUpdateDto,
        @JsonProperty("changeType") val changeType: AOChangeType
    ): AttributeChangeDto()

    /**
     * Store, apply and clear are the leveling actions that can be told apart here.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = ResourceLevelingDataChangeDto.Store::class, name = "store"),
        JsonSubTypes.Type(value = ResourceLevelingDataChangeDto.Apply::class, name = "apply"),
        JsonSubTypes.Type(value = ResourceLevelingDataChangeDto.Clear::class, name = "clear")
    )
    sealed class ResourceLevelingDataChangeDto: AttributeChangeDto() {
        /**
         * Apply carries leveling options, while Clear has only the resources and start date.
         */
        data class Apply @JsonCreator constructor(
            @JsonProperty("resources") val resources: List<ItemIdentity>,
            @JsonProperty("options") val options: LevelingOptionsDto,
            @JsonProperty("startDate") val startDate: Int
        ): ResourceLevelingDataChangeDto()

        data class Clear @JsonCreator constructor(
            @JsonProperty("resources") val resources: List<ItemIdentity>,
            @JsonProperty("startDate") val startDate: Int
        ): ResourceLevelingDataChangeDto()

        /**
         * Unlike its siblings, Store takes a plain String changeType and a Long ganttId. JSON
         * object keys are strings, so reading "update" needs GanttId to be readable from a key
         * string.
         */
        data class Store @JsonCreator constructor(
            @JsonProperty("changeType") val changeType: String,
            @JsonProperty("ganttId") val ganttId: Long,
            @JsonProperty("clear") val clear: List<GanttId>,
            @JsonProperty("remove") val remove: List<GanttId>,
            @JsonProperty("update") val update: Map<GanttId, Long>
        ): ResourceLevelingDataChangeDto()
    }
}
