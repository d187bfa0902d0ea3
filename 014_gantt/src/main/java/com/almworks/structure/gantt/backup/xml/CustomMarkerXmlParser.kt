/*
 * Writes and reads custom markers in backup XML under the element "marker", with the gantt id as
 * an attribute and each other field as a child element. Reading skips markers whose gantt is not
 * being restored and collects child elements in any order. Unknown elements are rejected, and the
 * record is built only after all child elements have been read.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.CustomMarkerEntityDto

object CustomMarkerXmlParser : BackupXmlParser<CustomMarkerEntityDto>() {

  override val elementName: String = "marker"

  override fun writeContent(writer: BackupXmlWriter, dto: CustomMarkerEntityDto) {
    with(writer) {
      writeLongAttribute("ganttId", dto.ganttId)
      writeElement("name", dto.name)
      writeElement("date", dto.date)
      writeElement("colorId", dto.colorId)
      writeElement("customColor", dto.customColor)
      writeElement("alwaysVisible", dto.alwaysVisible.toString())
    }
  }

  override fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<CustomMarkerEntityDto> {
    val ganttId = reader.requireLongAttribute("ganttId")
    // Returning here means this method reads none of the marker's child elements.
    if (!config.isGanttRestored(ganttId)) return skipForGantt(ganttId)

    var name: String? = null
    var date: Int? = null
    var colorId: Int? = null
    var customColor: Int? = null
    var alwaysVisible: Boolean? = null
    reader.readSection {
      when (it) {
        "name" -> name = reader.getElementText()
        "date" -> date = reader.getIntElementValue()
        "colorId" -> colorId = reader.getIntElementValue()
        "customColor" -> customColor = reader.getIntElementValue()
        "alwaysVisible" -> alwaysVisible = reader.getBooleanElementValue()
        else -> throw EntityParseException.UnknownElement(it)
      }
    }

    // Name, date and both colors pass through the require helpers, while a missing alwaysVisible
    // element becomes false instead of failing.
    val dto = CustomMarkerEntityDto(
      ganttId = ganttId,
      name = requireNotEmpty("name", name),
      date = requireNotNull("date", date).toInt(),
      colorId = requireNotNull("colorId", colorId).toInt(),
      customColor = requireNotNull("customColor", customColor).toInt(),
      alwaysVisible = alwaysVisible ?: false,
    )
    return EntityParseResult.Success(dto)
  }
}
