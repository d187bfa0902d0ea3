/*
 * Converts a calendar record to and from XML. The id and an optional parent id go in attributes,
 * and the name, definition and optional description go in child elements. Calendars carry no gantt
 * id, so read never consults the restore configuration and parses every calendar element it is
 * given.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.CalendarEntityDto

internal object CalendarXmlParser : BackupXmlParser<CalendarEntityDto>() {
    override val elementName = "calendar"

    override fun writeContent(writer: BackupXmlWriter, dto: CalendarEntityDto) {
        writer.writeLongAttribute("id", dto.id)
        // A parentId of 0 is left out of the XML, and read turns a missing parentId back into 0L,
        // so the value round-trips.
        if (dto.parentId != 0L) {
            writer.writeLongAttribute("parentId", dto.parentId)
        }
        writer.writeElement("name", dto.name)
        writer.writeElement("definition", dto.definition)
        dto.description?.let { writer.writeElement("description", it) }
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<CalendarEntityDto> {
        val id = reader.requireIntAttribute("id").toLong()
        val parentId = reader.getLongAttributeValue("parentId") ?: 0L
        var name: String? = null
        var definition: String? = null
        var description: String? = null

        reader.readSection(object : XmlElementReader {
            override fun readElement(elementName: String) {
                when (elementName) {
                    "name" -> name = reader.getElementText()
                    "definition" -> definition = reader.getElementText()
                    "description" -> description = reader.getElementText()
                    else -> throw EntityParseException.UnknownElement(elementName)
                }
            }
        })

        // name and definition must be present and non-empty by requireNotEmpty, while description
        // stays null when its element is absent.
        return EntityParseResult.Success(
            CalendarEntityDto(
                id = id,
                parentId = parentId,
                name = requireNotEmpty("name", name),
                definition = requireNotEmpty("definition", definition),
                description = description
            )
        )
    }
}
