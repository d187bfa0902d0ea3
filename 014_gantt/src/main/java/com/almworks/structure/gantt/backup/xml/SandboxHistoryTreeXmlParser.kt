/*
 * Writes and reads the history tree of one sandbox as backup XML, keyed by a sandboxId attribute.
 * read skips sandboxes whose gantt is not restored. It collects version, tree, currentItemId and
 * currentChangesCounter from child elements in any order and builds the DTO after the section
 * ends. Only currentChangesCounter is optional on both sides; the other three are always written
 * and are passed through requireNotNull or requireNotEmpty on read.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.SandboxHistoryTreeEntityDto

object SandboxHistoryTreeXmlParser : BackupXmlParser<SandboxHistoryTreeEntityDto>() {

    override val elementName = "historyTree"

    override fun writeContent(writer: BackupXmlWriter, dto: SandboxHistoryTreeEntityDto) {
        writer.writeLongAttribute("sandboxId", dto.sandboxId)
        writer.writeElement("tree", dto.tree)
        writer.writeElement("version", dto.version)
        writer.writeElement("currentItemId", dto.currentItemId)
        // When the counter is null no element is written, so read yields null for it.
        dto.currentChangesCounter?.let { writer.writeElement("currentChangesCounter", it) }
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<SandboxHistoryTreeEntityDto> {
        val ganttId = reader.requireLongAttribute("sandboxId")
        if (!config.isGanttRestored(ganttId)) {
            return skipForGantt(ganttId)
        }

        var version: Int? = null
        var tree: String? = null
        var currentItemId: Int? = null
        var currentChangesCounter: Int? = null

        reader.readSection(object : XmlElementReader {
            override fun readElement(elementName: String) {
                // Unknown child names throw UnknownElement, so a new field needs a case here as
                // well as a write in writeContent.
                when (elementName) {
                    "version" -> version = reader.getIntElementValue()
                    "tree" -> tree = reader.getElementText()
                    "currentItemId" -> currentItemId = reader.getIntElementValue()
                    "currentChangesCounter" -> currentChangesCounter = reader.getIntElementValue()
                    else -> throw EntityParseException.UnknownElement(elementName)
                }
            }
        })

        return EntityParseResult.Success(SandboxHistoryTreeEntityDto(
            sandboxId = ganttId,
            version = requireNotNull("version", version),
            currentItemId = requireNotNull("currentItemId", currentItemId),
            currentChangesCounter = currentChangesCounter,
            tree = requireNotEmpty("tree", tree)
        ))
    }
}
