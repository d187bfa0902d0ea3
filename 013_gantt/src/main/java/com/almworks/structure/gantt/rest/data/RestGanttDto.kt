/*
 * Converts between the Gantt model and a REST transfer object that JAXB reads and writes field by
 * field. The `of` factory flattens a Gantt, its custom markers and its PI lists and boards into
 * the DTO, turning the start date and deadline into integer date ids and the type into a string.
 * `toGantt` goes the other way and accepts only a main Gantt. It passes no markers, PI lists, PI
 * boards or original Gantt id to the Gantt constructor, so those values are not carried back.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.rest.data.marker.RestCustomMarkerDto
import com.almworks.structure.gantt.rest.data.safe.RestPIList
import com.almworks.structure.gantt.safe.PIList
import com.almworks.structure.gantt.timeline.CustomMarker
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import org.apache.commons.lang3.Validate

/**
 * Every constructor parameter has a default, so the class also gets a no-argument constructor,
 * which JAXB needs when unmarshalling.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestGanttDto(
    override var id: Long = 0L,
    override var structureId: Long = 0L,
    override var type: String = "",
    var name: String? = null,
    var createdAt: Long = 0L,
    var configId: Long = 0L,
    var startDateId: Int = 0,
    var deadlineId: Int = 0,
    var sprintsAndVersions: RestSprintsAndVersionsSettingsDto = RestSprintsAndVersionsSettingsDto(),
    var emailNotificationEnabled: Boolean = false,
    var originalGanttId: Long? = null,
    var customMarkers: List<RestCustomMarkerDto>? = null,
    var piLists: List<RestPIList>? = null,
    var piBoards: List<RestPIList>? = null
) : RestGantt {
    companion object {
        /**
         * With JvmOverloads, Java callers can leave out the trailing piLists and piBoards, which
         * then become empty lists; a null jiraAgile is handed to the sprints-and-versions
         * conversion as is.
         */
        @JvmStatic
        @JvmOverloads
        fun of(
            gantt: Gantt,
            customMarkers: List<CustomMarker>,
            jiraAgile: GreenHopperIntegration?,
            piLists: List<PIList> = emptyList(),
            piBoards: List<PIList> = emptyList()
        ): RestGanttDto =
            RestGanttDto(
                gantt.id,
                gantt.structureId,
                gantt.type.toString(),
                gantt.name,
                gantt.createdAt,
                gantt.configId,
                CalendarUtils.toDateId(gantt.startDate),
                CalendarUtils.toDateId(gantt.deadline),
                RestSprintsAndVersionsSettingsDto.of(gantt.sprintsAndVersionsSettings, jiraAgile),
                gantt.isEmailNotificationEnabled,
                gantt.sandboxSettings?.originalGanttId,
                customMarkers.map(RestCustomMarkerDto::of),
                piLists.map(RestPIList::fromModel),
                piBoards.map(RestPIList::fromModel)
            )

        @JvmStatic
        fun toGantt(restGantt: RestGanttDto): Gantt {
            val startDate = CalendarUtils.toLocalDate(restGantt.startDateId)
            // A date id that maps to no date fails here with a NullPointerException carrying the
            // id, so the later `startDate!!` cannot throw.
            Validate.notNull(startDate, "startDateId is invalid: %d", restGantt.startDateId)
            // The type string must exactly match the enum constant name, for example "MAIN";
            // anything else throws IllegalArgumentException before the Gantt is built.
            Validate.isTrue(GanttType.MAIN.name == restGantt.type, "Main Gantt is expected but found %s", restGantt.type)
            // The deadline is not checked, so whatever toLocalDate returns, including null, goes
            // straight into the Gantt.
            val deadline = CalendarUtils.toLocalDate(restGantt.deadlineId)
            return Gantt(
                restGantt.id,
                restGantt.structureId,
                restGantt.name,
                restGantt.createdAt,
                restGantt.configId,
                startDate!!,
                deadline,
                RestSprintsAndVersionsSettingsDto.toModel(restGantt.sprintsAndVersions),
                restGantt.emailNotificationEnabled
            )
        }
    }
}
