/*
 * Holds a Gantt configuration in the shape it takes in storage, as JSON or XML, and turns it into
 * the GanttConfigDto used elsewhere. Unknown JSON properties are ignored on read, null fields are
 * left out on write, and XML elements follow the name, description, params, slices order.
 * normalized adds the id and permissions, which are not part of the stored record, and converts
 * each stored slice through fromDb.
 */
package com.almworks.structure.gantt.config.db

import com.almworks.jira.structure.api.util.JsonMapUtil
import com.almworks.jira.structure.api.util.TypeUtils
import com.almworks.structure.gantt.backup.dto.ConfigDataDto
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.ServerGanttPermissions
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.config.SliceQueryDescription
import com.almworks.structure.gantt.rest.data.config.parseQueryType
import com.almworks.structure.gantt.rest.data.config.parseStructureType
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlRootElement(name = "gantt-config")
@XmlType(name = "gantt-config", propOrder = ["name", "description", "params", "slices"])
data class DbConfigDataDto @JsonCreator constructor(
    @JsonProperty("name")
    override val name: String? = null,

    @JsonProperty("description")
    override val description: String? = null,

    @JsonProperty("params")
    override val params: Map<String, Any?>? = null,

    @JsonProperty("slices")
    override val slices: List<DbSliceParamsDto>? = null
) : ConfigDataDto<DbSliceParamsDto> {

    /**
     * Params go through JsonMapUtil.copyParameters rather than being passed as is, and a missing
     * slice list becomes an empty list, so a record holding only a name still yields a config with
     * no slices.
     */
    fun normalized(id: Long, permissions: ServerGanttPermissions): GanttConfigDto = GanttConfigDto(
        id, TypeUtils.nn(name), TypeUtils.nn(description),
        JsonMapUtil.copyParameters(params, false, true, false),
        slices?.map { it.fromDb() } ?: emptyList(),
        permissions,
        null
    )

    companion object {

        // A slice saved by DbSliceQueryDto.forDb with STRUCTURE_TYPE has type set to JQL and
        // typeV2 set to STRUCTURE_TYPE, so reading it back gives STRUCTURE_TYPE again. A record
        // with only type gives that type. The stored structureType id is parsed by
        // parseStructureType and may be null.
        private fun DbSliceParamsDto.fromDb() = SliceParams(
            query.let {
                // typeV2 takes precedence over the legacy type when present
                SliceQueryDescription(parseQueryType(it.typeV2 ?: it.type), it.query, it.issueTypes, it.structureType.parseStructureType())
            },
            name, enabled, sections, params
        )
    }
}
