/*
 * Stores one slice (its query, name, enabled flag, sections and params) as JSON. Sections are read
 * through SliceSectionJsonDeserializer into a private list, and the public sections getter is what
 * gets written back under "sections". forDb builds this DTO from a SliceParams, and
 * DbConfigDataDto.fromDb does the reverse.
 */
package com.almworks.structure.gantt.config.db

import com.almworks.structure.gantt.backup.dto.SliceParamsDto
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.config.SliceSectionJsonDeserializer
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

data class DbSliceParamsDto @JsonCreator constructor(
    @get:JsonProperty("query") @param:JsonProperty("query")
    override val query: DbSliceQueryDto,

    @get:JsonProperty("name") @param:JsonProperty("name")
    override val name: String,

    @get:JsonProperty("enabled") @param:JsonProperty("enabled")
    override val enabled: Boolean,

    @JsonDeserialize(contentUsing = SliceSectionJsonDeserializer::class)
    @JsonProperty("sections")
    private val maybeSections: List<GanttConfigKeys.SliceSection>?,

    @get:JsonProperty("params") @param:JsonProperty("params")
    override val params: Map<String, Any?>
) : SliceParamsDto {

    // Stored sections without the ones that could not be recognized
    @get:JsonProperty("sections")
    val sections: List<GanttConfigKeys.SliceSection>
        get() = maybeSections?.filter { it != GanttConfigKeys.SliceSection.UNKNOWN } ?: emptyList()

    companion object {
        // forDb on SliceQueryDescription is an extension declared inside DbSliceQueryDto's
        // companion, so with(...) is needed to bring it into scope. Sections saved here are
        // already filtered, so UNKNOWN entries are never written back.
        fun SliceParams.forDb() = DbSliceParamsDto(with(DbSliceQueryDto.Companion) { query.forDb() }, name, enabled, sections, params)
    }
}
