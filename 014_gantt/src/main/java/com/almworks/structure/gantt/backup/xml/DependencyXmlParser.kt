/*
 * Writes a dependency between two gantt items as a dependency XML element and parses it back on
 * restore. The owning gantt id, the optional mask and the optional lag time go in attributes,
 * while source, target and type go in child elements. Reading checks the gantt id first and skips
 * dependencies whose gantt is not being restored.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.DependencyEntityDto

internal object DependencyXmlParser : BackupXmlParser<DependencyEntityDto>() {

    override val elementName = "dependency"

    override fun writeContent(writer: BackupXmlWriter, dto: DependencyEntityDto) {
        writer.writeLongAttribute("ganttId", dto.ganttId)
        // mask and lagTime are written only when set and read back as nullable, so an absent
        // attribute round-trips as null. mask is widened to Long for writing and read back as an
        // Int.
        dto.mask?.let { writer.writeLongAttribute("mask", it.toLong()) }
        dto.lagTime?.let { writer.writeLongAttribute("lagTime", it) }
        writer.writeElement("sourceItemId", dto.sourceItemId)
        writer.writeElement("targetItemId", dto.targetItemId)
        writer.writeElement("type", dto.type)
    }

    override  fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<DependencyEntityDto> {
        val ganttId = reader.requireLongAttribute("ganttId")
        if (!config.isGanttRestored(ganttId)) return skipForGantt(ganttId)

        val mask = reader.getIntAttributeValue("mask")
        val lagTime = reader.getLongAttributeValue("lagTime")
        var sourceItemId: String? = null
        var targetItemId: String? = null
        var type: String? = null

        reader.readSection { elementName ->
            when (elementName) {
                "sourceItemId" -> sourceItemId = reader.getElementText()
                "targetItemId" -> targetItemId = reader.getElementText()
                "type" -> type = reader.getElementText()
                else -> throw EntityParseException.UnknownElement(elementName)
            }
        }
        // Source, target and type must all be non-empty. They are checked only after the whole
        // section is read, so child order does not matter.
        return EntityParseResult.Success(DependencyEntityDto(ganttId = ganttId,
                sourceItemId = requireNotEmpty("sourceItemId", sourceItemId),
                targetItemId = requireNotEmpty("targetItemId", targetItemId),
                type = requireNotEmpty("type", type),
                mask = mask, lagTime = lagTime))
    }
}
