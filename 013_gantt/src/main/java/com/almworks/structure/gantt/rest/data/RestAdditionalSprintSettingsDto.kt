/*
 * Converts additional sprint settings between the domain model and the REST form, in both
 * directions. Going out, `of` also looks up board names through the agile integration as the
 * current user. Coming in, `toModel` checks the fields and replaces invalid values with defaults.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.gantt.AdditionalSprintSettings
import com.almworks.structure.gantt.gantt.SprintsSettings
import java.time.DayOfWeek
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestAdditionalSprintSettingsDto(
    override var startDay: Int = 0,
    override var weeks: Int = 0,
    override var boardIds: Collection<Long> = listOf(),
    override var boardNames: Collection<String>? = null) : RestAdditionalSprintSettings {
    companion object {
        fun of(settings: AdditionalSprintSettings, greenhopperIntegration: GreenHopperIntegration?): RestAdditionalSprintSettingsDto {
            // With no integration, boardNames stays null. Otherwise each board id maps to its name
            // in the same order as boardIds, and a missing name becomes an empty string.
            val boardNames = greenhopperIntegration?.let {
                val user = StructureAuth.getUser()
                settings.boardIds.map {
                    greenhopperIntegration.getRapidViewName(user, it).orEmpty()
                }
            }
            return RestAdditionalSprintSettingsDto(
                settings.startDay.value,
                settings.weeks,
                settings.boardIds,
                boardNames
            )
        }

        fun toModel(settings: RestAdditionalSprintSettings): AdditionalSprintSettings? {
            val boardIds = settings.boardIds
            // Without boards there are no additional sprint settings, so a null or empty boardIds
            // gives null instead of a model.
            if (boardIds == null || boardIds.isEmpty()) return null
            // Out-of-range values fall back to defaults
            val weeks = if (settings.weeks >= 1) settings.weeks else 2
            // Day numbers follow DayOfWeek, where 1 is Monday and 7 is Sunday. For example,
            // startDay 0 or 8 gives the default start day, and weeks 0 or -1 gives 2.
            val startDay = if (settings.startDay in 1..7) {
                DayOfWeek.of(settings.startDay)
            } else {
                SprintsSettings.DEFAULT_START_DAY
            }
            return AdditionalSprintSettings(boardIds, startDay, weeks)
        }
    }
}
