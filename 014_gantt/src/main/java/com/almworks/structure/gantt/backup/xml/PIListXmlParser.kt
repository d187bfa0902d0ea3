/*
 * Maps a PIListDto to and from one backup XML element: id as an attribute, and name and increments
 * as child text elements.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.PIListDto

internal object PIListXmlParser : BackupXmlParser<PIListDto>() {

    override val elementName = "safePIList"

    override fun writeContent(writer: BackupXmlWriter, dto: PIListDto) {
        writer.writeLongAttribute("id", dto.id)
        writer.writeElement("name", dto.name)
        writer.writeElement("increments", dto.increments)
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<PIListDto> {
        val id = reader.requireLongAttribute("id")
        var name: String? = null
        var increments: String? = null

        // Any child other than name or increments aborts the parse with UnknownElement.
        reader.readSection {
            when (val elementName = it) {
                "name" -> name = reader.getElementText()
                "increments" -> increments = reader.getElementText()
                else -> throw EntityParseException.UnknownElement(elementName)
            }
        }

        // The dto is built only after the whole section is read, so the two children may come in
        // either order.
        val dto = PIListDto(id, requireNotEmpty("name", name), requireNotEmpty("increments", increments))
        return EntityParseResult.Success(dto)
    }

}
