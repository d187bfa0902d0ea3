/*
 * Writes and reads one sandbox history item as backup XML, with id and sandboxId as attributes and
 * the rest as child elements. read checks sandboxId against the restore configuration and gathers
 * children in any order via readSection. It then builds the DTO, passing the mandatory fields
 * through requireNotNull or requireNotEmpty and leaving redo, undo and changesCounter nullable.
 * Element names in writeContent and read must match, since any unknown child throws
 * UnknownElement.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.SandboxHistoryItemEntityDto

object SandboxHistoryItemXmlParser : BackupXmlParser<SandboxHistoryItemEntityDto>() {

    override val elementName = "historyItem"

    override fun writeContent(writer: BackupXmlWriter, dto: SandboxHistoryItemEntityDto) {
        writer.writeLongAttribute("id", dto.id)
        writer.writeLongAttribute("sandboxId", dto.sandboxId)
        writer.writeElement("type", dto.type)
        writer.writeElement("userKey", dto.userKey)
        writer.writeElement("timestamp", dto.timestamp)
        writer.writeElement("restoreItemId", dto.restoreItemId)
        writer.writeElement("restorePreviousItemId", dto.restorePreviousItemId)

        // Only these three fields may be absent: when one is null no element is written, and read
        // leaves it null.
        dto.redoJson?.let { writer.writeElement("redo", it) }
        dto.undoJson?.let { writer.writeElement("undo", it) }
        dto.changesCounter?.let { writer.writeElement("changesCounter", it) }
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<SandboxHistoryItemEntityDto> {
        // The sandbox id serves as the gantt id for the restore check and is stored back as
        // sandboxId in the DTO.
        val ganttId = reader.requireLongAttribute("sandboxId")
        if (!config.isGanttRestored(ganttId)) {
            return skipForGantt(ganttId)
        }

        // Read as an int even though it is written with writeLongAttribute, then widened with
        // toLong when the DTO is built.
        val id = reader.requireIntAttribute("id")
        var type: Int? = null
        var redoJson: String? = null
        var undoJson: String? = null
        var restorePreviousItemId: Int? = null
        var restoreItemId: Int? = null
        var userKey: String? = null
        var timestamp: Long? = null
        var changesCounter: Int? = null

        reader.readSection(object : XmlElementReader {
            override fun readElement(elementName: String) {
                // Each child assigns its variable, so a repeated element keeps the last value
                // read.
                when (elementName) {
                    "type" -> type = reader.getIntElementValue()
                    "redo" -> redoJson = reader.getElementText()
                    "undo" -> undoJson = reader.getElementText()
                    "restorePreviousItemId" -> restorePreviousItemId = reader.getIntElementValue()
                    "restoreItemId" -> restoreItemId = reader.getIntElementValue()
                    "userKey" -> userKey = reader.getElementText()
                    "timestamp" -> timestamp = reader.getLongElementValue()
                    "changesCounter" -> changesCounter = reader.getIntElementValue()
                    else -> throw EntityParseException.UnknownElement(elementName)

                }
            }
        })

        // Required children are checked only here, after the whole section has been consumed, not
        // while the children are being read.
        return EntityParseResult.Success(SandboxHistoryItemEntityDto(
            id = id.toLong(),
            sandboxId = ganttId,
            type = requireNotNull("type", type),
            redoJson = redoJson,
            undoJson = undoJson,
            restorePreviousItemId = requireNotNull("restorePreviousItemId", restorePreviousItemId),
            restoreItemId = requireNotNull("restoreItemId", restoreItemId),
            userKey = requireNotEmpty("userKey", userKey),
            timestamp = requireNotNull("timestamp", timestamp),
            changesCounter = changesCounter
        ))
    }
}
