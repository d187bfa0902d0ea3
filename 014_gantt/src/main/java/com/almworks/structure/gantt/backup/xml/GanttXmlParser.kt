/*
 * Writes a gantt entity as a gantt XML element and reads it back during restore. The id and the
 * owning structure id are attributes, and originalGanttId and configId are written only when set.
 * type and createdAt are always written as children, while name, creator and settings appear only
 * when non-null. Reading first checks whether the owning structure is being restored and skips the
 * gantt if not, then collects children in any order and validates the required ones at the end.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.GanttEntityDto

internal object GanttXmlParser : BackupXmlParser<GanttEntityDto>() {

    override val elementName = "gantt"

    override fun writeContent(writer: BackupXmlWriter, dto: GanttEntityDto) {
        writer.writeLongAttribute("id", dto.id)
        writer.writeLongAttribute("structureId", dto.structureId)
        dto.originalGanttId?.let { writer.writeLongAttribute("originalGanttId", it) }
        dto.configId?.let { writer.writeLongAttribute("configId", it) }
        writer.writeElement("type", dto.type)
        writer.writeElement("createdAt", dto.createdAt)
        dto.name?.let { writer.writeElement("name", it) }
        dto.creator?.let { writer.writeElement("creator", it) }
        dto.settings?.let { writer.writeElement("settings", it) }
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<GanttEntityDto> {
        val structureId = reader.requireLongAttribute("structureId")
        // The skip is keyed by structure rather than gantt id, so its debug string reads like
        // gantt[structure=12].
        if (!config.isStructureRestored(structureId)) {
            return EntityParseResult.Skip<GanttEntityDto>("gantt", "structure", structureId)
        }

        val id = reader.requireLongAttribute("id")
        val originalGanttId = reader.getLongAttributeValue("originalGanttId")
        val configId = reader.getLongAttributeValue("configId")
        var type: String? = null
        var createdAt: Long? = null
        var name: String? = null
        var creator: String? = null
        var settings: String? = null

        reader.readSection { elementName ->
            when (elementName) {
                "type" -> type = reader.getElementText()
                "createdAt" -> createdAt = reader.getLongElementValue()
                "name" -> name = reader.getElementText()
                "creator" -> creator = reader.getElementText()
                "settings" -> settings = reader.getElementText()
                else -> throw EntityParseException.UnknownElement(elementName)
            }
        }
        // type must be non-empty and createdAt present. Every other field may be null and passes
        // through as read.
        return EntityParseResult.Success(GanttEntityDto(
                id = id,
                structureId = structureId,
                type = requireNotEmpty("type", type),
                createdAt = requireNotNull("createdAt", createdAt),
                configId = configId, originalGanttId = originalGanttId,
                name = name, creator = creator, settings = settings))
    }
}
