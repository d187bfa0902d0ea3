/*
 * Serializes a config entity into a config XML element and reads it back during restore. The id
 * goes in an attribute. Data, permission and one board element per board info go in children, and
 * each board holds its own id attribute with name and projects children. Reading checks the id
 * against the restore configuration before touching any child, then gathers children in whatever
 * order they arrive.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.BoardInfo
import com.almworks.structure.gantt.backup.dto.ConfigEntityDto

internal object ConfigXmlParser : BackupXmlParser<ConfigEntityDto>() {

    override val elementName = "config"

    override fun writeContent(writer: BackupXmlWriter, dto: ConfigEntityDto) {
        writer.writeLongAttribute("id", dto.id)
        writer.writeElement("data", dto.data)
        writer.writeElement("permission", dto.permissions)
        dto.boardInfos.forEach { board ->
            writer.writeElement("board") {
                writer.writeLongAttribute("id", board.id)
                writer.writeElement("name", board.name)
                writer.writeElement("projects", board.projects)
            }
        }
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<ConfigEntityDto> {
        val id = reader.requireIntAttribute("id").toLong()
        // A config not selected for restore is skipped by its own id, which gives a debug string
        // like config[id=42].
        if (!config.isConfigRestored(id)) return EntityParseResult.Skip<ConfigEntityDto>("config", id)
        var data: String? = null
        var permissions: String? = null
        val boardInfos = mutableListOf<BoardInfo>()
        reader.readSection { elementName ->
            when (elementName) {
                "data" -> data = reader.getElementText()
                "permission" -> permissions = reader.getElementText()
                "board" -> boardInfos += readBoard(reader)
                else -> throw EntityParseException.UnknownElement(elementName)
            }
        }
        return EntityParseResult.Success(ConfigEntityDto(id = id, data = data, permissions = permissions, boardInfos = boardInfos))
    }

    private fun readBoard(reader: BackupXmlReader): BoardInfo {
        val id = reader.requireLongAttribute("id")
        var name: String? = null
        var projects: String? = null
        reader.readSection { elementName ->
            when (elementName) {
                "name" -> name = reader.getElementText()
                "projects" -> projects = reader.getElementText()
                else -> throw EntityParseException.UnknownElement(elementName)
            }
        }
        // A board must have a name, but a board with no projects element reads back with projects
        // set to the empty string.
        return BoardInfo(id, requireNotNull("name", name), projects ?: "")
    }
}
