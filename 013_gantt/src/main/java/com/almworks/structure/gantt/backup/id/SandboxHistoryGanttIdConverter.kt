/*
 * Converts the gantt ids inside a JSON list of sandbox attribute-change records, for backup and
 * for restore. Each public method wraps a string-level GanttIdConverter function so that it works
 * on GanttId values. convertJson then parses the list with a Jackson mapper that carries the codec
 * serializers, rewrites the ids record by record, and writes the list back with the same list
 * type. Null or blank input is returned unchanged.
 */
package com.almworks.structure.gantt.backup.id

import com.almworks.structure.gantt.backup.replaceKeys
import com.almworks.structure.gantt.sandbox.codec.AttributeChangeDto
import com.almworks.structure.gantt.sandbox.codec.addGanttIdSerializer
import com.almworks.structure.gantt.sandbox.codec.addItemIdentitySerializer
import com.almworks.structure.gantt.storage.id.GanttId
import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule

class SandboxHistoryGanttIdConverter(
    private val conv: GanttIdConverter
) {

    /**
     * The anonymous TypeReference keeps the generic element type at runtime, so Jackson reads into
     * AttributeChangeDto values rather than untyped maps.
     */
    private val type = object : TypeReference<List<AttributeChangeDto>>() {}

    private val objectMapper = ObjectMapper().apply {
        this.registerModule(SimpleModule("history-backup-module", Version.unknownVersion()).apply {
            addItemIdentitySerializer()
            addGanttIdSerializer()
        })
    }

    fun toBackup(json: String?): String? =
        convertJson(json, wrap(conv::toBackup))

    fun fromBackup(json: String?): String? =
        convertJson(json, wrap(conv::fromBackup))

    // Applies a string id conversion to a GanttId via its serialized form
    private fun wrap(conv: (String) -> String) = { ganttId: GanttId ->
        ganttId
            .serialize()
            .let(conv)
            .let(GanttId::parse)
    }

    private fun parseDto(json: String): List<AttributeChangeDto> =
        objectMapper.readValue(json, type)

    /**
     * writerFor(type) serializes with the same declared list type that parseDto reads with, so the
     * round trip uses one type description.
     */
    private fun formatDto(dtos: List<AttributeChangeDto>): String =
        objectMapper.writerFor(type).writeValueAsString(dtos)

    private fun convertJson(
        json: String?,
        f: (GanttId) -> GanttId,
    ): String? {
        if (json.isNullOrBlank()) return json
        return json
            .let(::parseDto)
            .map { dto -> dto.convert(f) }
            .let(::formatDto)
    }

    private fun AttributeChangeDto.convert(
        conv: (GanttId) -> GanttId,
    ): AttributeChangeDto {
        // Having no else branch, this when compiles only while it covers every subtype, so a new
        // AttributeChangeDto subtype must be handled here. Only bar attribute changes and Store
        // rewrite ids. Resource attribute changes, Apply and Clear are returned as they are.
        return when(this) {
            is AttributeChangeDto.BarAttributeChangeDto.BarAttributeAO -> {
                AttributeChangeDto.BarAttributeChangeDto.BarAttributeAO(
                    conv(this.ganttId),
                    this.field,
                    this.changeType
                )
            }
            is AttributeChangeDto.BarAttributeChangeDto.LevelingDelayAO -> {
                AttributeChangeDto.BarAttributeChangeDto.LevelingDelayAO(
                    conv(this.ganttId),
                    this.value,
                    this.changeType
                )
            }
            is AttributeChangeDto.ResourceAttributeAOChangeDto -> this
            is AttributeChangeDto.ResourceLevelingDataChangeDto.Store -> {
                // Store keeps its own ganttId unconverted, while the ids in its clear and remove
                // lists and the keys of its update map are converted.
                AttributeChangeDto.ResourceLevelingDataChangeDto.Store(
                    this.changeType,
                    this.ganttId,
                    this.clear.map(conv),
                    this.remove.map(conv),
                    this.update.replaceKeys(conv)
                )
            }
            is AttributeChangeDto.ResourceLevelingDataChangeDto.Apply -> this
            is AttributeChangeDto.ResourceLevelingDataChangeDto.Clear -> this
        }
    }
}
