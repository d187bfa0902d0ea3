package com.almworks.structure.gantt.sandbox.history

import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.sandbox.DataActionSerializer
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * A history step's changes as a JSON array, through the sandbox history mapper of one gantt; no
 * text (null or blank) reads as no changes.
 */
class ServerActionSerializer(private val mapper: ObjectMapper) : DataActionSerializer {
    /**
     * The type reference keeps the element type, so items read back as AttributeChange values and
     * not as plain maps.
     */
    private val listType = object : TypeReference<List<AttributeChange>>() {}

    override fun serialize(dataActions: List<AttributeChange>): String =
            mapper.writerFor(listType).writeValueAsString(dataActions)

    override fun deserialize(dataActionsJson: String?): List<AttributeChange> =
            if (dataActionsJson.isNullOrBlank()) emptyList() else mapper.readValue(dataActionsJson, listType)
}
