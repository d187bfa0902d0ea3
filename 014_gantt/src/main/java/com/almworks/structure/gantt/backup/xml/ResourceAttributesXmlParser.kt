/*
 * Writes and reads one resource-attributes record of a gantt as a backup XML element. writeContent
 * puts ganttId in an attribute and each other field in a child element, and read rebuilds the DTO
 * from the same names. On read, the ganttId attribute is checked against the restore configuration
 * first. Child elements are then collected in any order through readSection into local variables,
 * and the DTO is built only after the section ends. The element names in writeContent and read
 * must stay in step, because read throws on any child it does not know.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.ResourceAttributesEntityDto

object ResourceAttributesXmlParser : BackupXmlParser<ResourceAttributesEntityDto>() {

    override val elementName = "resourceAttribute"

    override fun writeContent(writer: BackupXmlWriter, dto: ResourceAttributesEntityDto) {
        writer.writeLongAttribute("ganttId", dto.ganttId)
        writer.writeElement("resourceItemId", dto.resourceItemId)
        // Null optional fields produce no element at all, so read leaves the matching variable
        // null; only resourceItemId is written unconditionally.
        dto.calendarId?.let { writer.writeElement("calendarId", it) }
        dto.zoneId?.let { writer.writeElement("zoneId", it) }
        dto.availability?.let { writer.writeElement("availability", it) }
        dto.capacity?.let { writer.writeElement("capacity", it) }
        dto.attributeFlags?.let { writer.writeElement("attributeFlags", it) }
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<ResourceAttributesEntityDto> {
        val ganttId = reader.requireLongAttribute("ganttId")
        // Records of gantts not chosen for restore return skipForGantt's result before any child
        // element is read.
        if (!config.isGanttRestored(ganttId)) {
            return skipForGantt(ganttId)
        }

        var resourceItemId: String? = null
        var calendarId: Long? = null
        var zoneId: String? = null
        var availability: String? = null
        var capacity: Int? = null
        var attributeFlags: Long? = null

        reader.readSection(object : XmlElementReader {
            override fun readElement(elementName: String) {
                when (elementName) {
                    "resourceItemId" -> resourceItemId = reader.getElementText()
                    "calendarId" -> calendarId = reader.getLongElementValue()
                    "zoneId" -> zoneId = reader.getElementText()
                    "availability" -> availability = reader.getElementText()
                    "capacity" -> capacity = reader.getIntElementValue()
                    "attributeFlags" -> attributeFlags = reader.getLongElementValue()
                    else -> throw EntityParseException.UnknownElement(elementName)
                }
            }
        })

        return EntityParseResult.Success(ResourceAttributesEntityDto(
            ganttId = ganttId,
            resourceItemId = requireNotEmpty("resourceItemId", resourceItemId),
            calendarId = calendarId,
            zoneId = zoneId,
            availability = availability,
            capacity = capacity,
            attributeFlags = attributeFlags
        ))
    }

}
