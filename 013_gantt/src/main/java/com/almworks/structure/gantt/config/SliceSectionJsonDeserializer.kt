package com.almworks.structure.gantt.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

/**
 * Reads a stored slice section by its name or its key; a section this version does not know is read as
 * [GanttConfigKeys.SliceSection.UNKNOWN], so stored configs with newer sections still load.
 */
class SliceSectionJsonDeserializer : JsonDeserializer<GanttConfigKeys.SliceSection>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): GanttConfigKeys.SliceSection {
        val text = p.valueAsString
        // A constant matches by its enum name or by its key. No match gives UNKNOWN instead of an
        // error.
        return GanttConfigKeys.SliceSection.values().firstOrNull { it.name == text || it.key == text }
            ?: GanttConfigKeys.SliceSection.UNKNOWN
    }
}
