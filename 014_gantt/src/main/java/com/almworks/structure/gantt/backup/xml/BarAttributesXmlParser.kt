/*
 * Turns one Gantt bar's attribute record into an XML element and parses it back. writeContent puts
 * the owning gantt id in an attribute and each non-null field in its own child element. read takes
 * the gantt id first and returns skipForGantt when the restore configuration excludes that gantt.
 * Otherwise it collects the child elements by tag into local variables and then builds the DTO.
 * The tag names in writeContent and the ones matched in read must stay in step, because read
 * throws on any tag it does not list.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.BarAttributesEntityDto

internal object BarAttributesXmlParser : BackupXmlParser<BarAttributesEntityDto>() {
    override val elementName = "attribute"

    override fun writeContent(writer: BackupXmlWriter, dto: BarAttributesEntityDto) {
        writer.writeLongAttribute("ganttId", dto.ganttId)
        // itemId is written unconditionally, and read checks it with requireNotEmpty.
        writer.writeElement("itemId", dto.itemId)
        dto.manualStart?.let { writer.writeElement("manualStart", it) }
        dto.manualFinish?.let { writer.writeElement("manualFinish", it) }
        dto.milestoneDate?.let { writer.writeElement("milestoneDate", it) }
        dto.estimate?.let { writer.writeElement("estimate", it) }
        dto.fixedDuration?.let { writer.writeElement("fixedDuration", it) }
        // The TASK type is not written out
        dto.type?.let { value -> value.takeIf { it != BarType.TASK.name }?.let { writer.writeElement("type", it) } }
        // The flag is written as its toString text, true or false, under the tag autoSchedule
        // rather than the field name, and read parses that tag with getBooleanElementValue.
        dto.isAutoScheduled?.let { writer.writeElement("autoSchedule", it.toString()) }
        dto.maxCapacity?.let { writer.writeElement("maxCapacity", it) }
        dto.levelingPriority?.let { writer.writeElement("levelingPriority", it) }
        dto.sprintId?.let { writer.writeElement("sprintId", it) }
        dto.rapidViewId?.let { writer.writeElement("rapidViewId", it) }
        // The resource field goes under the tag resourceId, and read maps that tag back to
        // resource.
        dto.resource?.let { writer.writeElement("resourceId", it) }
        dto.attributeFlags?.let { writer.writeElement("attributeFlags", it) }
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<BarAttributesEntityDto> {
        // The gantt id comes from an attribute before any child element is read, so a record for
        // an excluded gantt leaves through skipForGantt without a DTO being built.
        val ganttId = reader.requireLongAttribute("ganttId")
        if (!config.isGanttRestored(ganttId)) {
            return skipForGantt(ganttId)
        }
        // Each optional field starts null and stays null when its element is absent, so a bar
        // whose type is TASK, which writeContent omits, comes back with type null.
        var itemId: String? = null
        var manualStart: Long? = null
        var manualFinish: Long? = null
        var milestoneDate: Long? = null
        var estimate: Long? = null
        var fixedDuration: Long? = null
        var type: String? = null
        var isAutoScheduled: Boolean? = null
        var maxCapacity: Double? = null
        var levelingPriority: Int? = null
        var sprintId: Long? = null
        var rapidViewId: Long? = null
        var resource: String? = null
        var attributeFlags: Long? = null

        reader.readSection(object : XmlElementReader {
            override fun readElement(elementName: String) {
                // Each child element sets one local by its tag. A repeated tag overwrites the
                // earlier value, and any tag not listed here throws UnknownElement, including one
                // newly added to writeContent.
                when (elementName) {
                    "itemId" -> itemId = reader.getElementText()
                    "manualStart" -> manualStart = reader.getLongElementValue()
                    "manualFinish" -> manualFinish = reader.getLongElementValue()
                    "milestoneDate" -> milestoneDate = reader.getLongElementValue()
                    "estimate" -> estimate = reader.getLongElementValue()
                    "fixedDuration" -> fixedDuration = reader.getLongElementValue()
                    "type" -> type = reader.getElementText()
                    "autoSchedule" -> isAutoScheduled = reader.getBooleanElementValue()
                    "maxCapacity" -> maxCapacity = reader.getDoubleElementValue()
                    "levelingPriority" -> levelingPriority = reader.getIntElementValue()
                    "sprintId" -> sprintId = reader.getLongElementValue()
                    "rapidViewId" -> rapidViewId = reader.getLongElementValue()
                    "resourceId" -> resource = reader.getElementText()
                    "attributeFlags" -> attributeFlags = reader.getLongElementValue()
                    else -> throw EntityParseException.UnknownElement(elementName)
                }
            }
        })

        // Only itemId is checked at this point; every other field passes through as read, null
        // where its element was missing.
        return EntityParseResult.Success(
            BarAttributesEntityDto(
                ganttId = ganttId,
                itemId = requireNotEmpty("itemId", itemId),
                manualStart = manualStart,
                manualFinish = manualFinish,
                milestoneDate = milestoneDate,
                estimate = estimate,
                fixedDuration = fixedDuration,
                type = type,
                isAutoScheduled = isAutoScheduled,
                maxCapacity = maxCapacity,
                levelingPriority = levelingPriority,
                sprintId = sprintId,
                rapidViewId = rapidViewId,
                resource = resource,
                attributeFlags = attributeFlags
            )
        )
    }
}
