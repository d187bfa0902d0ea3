/*
 * Writes a leveling delay record for one gantt as a levelingDelay XML element holding a single
 * data child. It reads the record back on restore and skips records whose gantt is not selected.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.LevelingDelayEntityDto

internal object LevelingDelayXmParser : BackupXmlParser<LevelingDelayEntityDto>() {

    override val elementName = "levelingDelay"

    override fun writeContent(writer: BackupXmlWriter, dto: LevelingDelayEntityDto) {
        writer.writeLongAttribute("ganttId", dto.ganttId)
        writer.writeElement("data", dto.data)
    }

    override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<LevelingDelayEntityDto> {
        val ganttId = reader.requireLongAttribute("ganttId")
        if (!config.isGanttRestored(ganttId)) return skipForGantt(ganttId)
        var data : String? = null
        reader.readSection { elementName ->
            when (elementName) {
                "data" -> data = reader.getElementText()
                else -> throw EntityParseException.UnknownElement(elementName)
            }
        }

        // data is not validated, so a record without a data child reads back with null data.
        return EntityParseResult.Success(LevelingDelayEntityDto(ganttId, data))
    }
}
