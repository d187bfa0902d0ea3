/*
 * Keeps the part of the gantt settings an export needs. fromRestGantt copies start date and
 * deadline ids, sprint and version settings, custom markers and both PI lists from a RestGanttDto.
 * Lists pass through as they are, so a null list stays null. Only the first three fields implement
 * RestExportGantt.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.data.marker.RestCustomMarkerDto
import com.almworks.structure.gantt.rest.data.safe.RestPIList
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestExportGanttDto(
        override val startDateId: Int,
        override val deadlineId: Int,
        override val sprintsAndVersions: RestSprintsAndVersionsSettingsDto,
        val customMarkers: List<RestCustomMarkerDto>?,
        val piLists: List<RestPIList>?,
        val piBoards: List<RestPIList>?
) : RestExportGantt {
    companion object {
        fun fromRestGantt(gantt: RestGanttDto): RestExportGanttDto {
            // The arguments are positional, so their order must match the constructor; piLists and
            // piBoards share a type, so swapping them would still compile.
            return RestExportGanttDto(
                gantt.startDateId,
                gantt.deadlineId,
                gantt.sprintsAndVersions,
                gantt.customMarkers,
                gantt.piLists,
                gantt.piBoards
            )
        }
    }
}
