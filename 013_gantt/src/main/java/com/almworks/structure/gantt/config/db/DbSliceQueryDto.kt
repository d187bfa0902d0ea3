/*
 * Stores a slice query so that both older and newer readers can use it. type always holds an id
 * older code understands, while typeV2 keeps the real one. forDb writes both fields, and
 * DbConfigDataDto.fromDb prefers typeV2 when it is present.
 */
package com.almworks.structure.gantt.config.db

import com.almworks.structure.gantt.backup.dto.SliceQueryDto
import com.almworks.structure.gantt.config.SliceQueryDescription
import com.almworks.structure.gantt.rest.data.config.SliceQueryType
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class DbSliceQueryDto @JsonCreator constructor(

    /**
     * Type id readable by older versions of Gantt: [SliceQueryType.STRUCTURE_TYPE] is stored here as [SliceQueryType.JQL].
     */
    @get:JsonProperty("type") @param:JsonProperty("type")
    override val type: Int,

    /**
     * New version that supports [SliceQueryType.STRUCTURE_TYPE].
     */
    @get:JsonProperty("typeV2") @param:JsonProperty("typeV2")
    override val typeV2: Int?,

    @get:JsonProperty("query") @param:JsonProperty("query")
    override val query: String?,

    @get:JsonProperty("issueTypes") @param:JsonProperty("issueTypes")
    override val issueTypes: List<String>?,

    @get:JsonProperty("structureType") @param:JsonProperty("structureType")
    override val structureType: Int?

) : SliceQueryDto {

    /**
     * Sets typeV2 to the same value as type, for callers that have only one type id.
     */
    @Suppress("unused")
    constructor(type: Int, query: String?, issueTypes: List<String>?, structureType: Int?) : this(type, type, query, issueTypes, structureType)

    companion object {
        // For example, STRUCTURE_TYPE gives type = JQL.typeId and typeV2 = STRUCTURE_TYPE.typeId,
        // while JQL gives JQL.typeId in both fields. A null structureType stays null.
        fun SliceQueryDescription.forDb() = DbSliceQueryDto(
            type = (if (type == SliceQueryType.STRUCTURE_TYPE) SliceQueryType.JQL else type).typeId,
            typeV2 = type.typeId,
            query = query,
            issueTypes = issueTypes,
            structureType = structureType?.typeId
        )
    }
}
