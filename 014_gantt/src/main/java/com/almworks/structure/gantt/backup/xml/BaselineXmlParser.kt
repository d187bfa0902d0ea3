/*
 * Converts a baseline record to and from XML: the id and owning gantt id go in attributes, and
 * creator, data, an optional name and timestamp go in child elements. read checks the gantt
 * against the restore configuration before anything else. It then collects the children and builds
 * the DTO, requiring creator and timestamp.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.BaselineEntityDto

internal object BaselineXmlParser : BackupXmlParser<BaselineEntityDto>() {
    override val elementName = "baseline"

    override fun writeContent(writer: BackupXmlWriter, dto: BaselineEntityDto) {
        writer.writeLongAttribute("id", dto.id)
        writer.writeLongAttribute("ganttId", dto.ganttId)
        writer.writeElement("creator", dto.creator)
        writer.writeElement("data", dto.data)
        // Name is the only child that writeContent skips when it is null, and read leaves it null
        // when it is absent.
        dto.name?.let { writer.writeElement("name", it) }
        writer.writeElement("timestamp", dto.timestamp)
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<BaselineEntityDto> {
        val ganttId = reader.requireLongAttribute("ganttId")
        if (!config.isGanttRestored(ganttId)) {
            return skipForGantt(ganttId)
        }
        // The id attribute is required only after the gantt passes the restore check, so it is
        // never read for a record that is skipped.
        val id = reader.requireLongAttribute("id")

        var creator: String? = null
        var data: String? = null
        var timestamp: Long? = null
        var name: String? = null

        reader.readSection(object : XmlElementReader {
            override fun readElement(elementName: String) {
                when (elementName) {
                    "creator" -> creator = reader.getElementText()
                    "data" -> data = reader.getElementText()
                    "name" -> name = reader.getElementText()
                    "timestamp" -> timestamp = reader.getLongElementValue()
                    else -> throw EntityParseException.UnknownElement(elementName)
                }
            }
        })

        // creator goes through requireNotEmpty and timestamp through requireNotNull, while data
        // and name are passed on unchecked.
        return EntityParseResult.Success(
            BaselineEntityDto(
                id = id,
                ganttId = ganttId,
                name = name,
                creator = requireNotEmpty("creator", creator),
                timestamp = requireNotNull("timestamp", timestamp),
                data = data
            )
        )
    }
}
