/*
 * Converts sprint settings between the model and a REST form in which the start day is a plain
 * number. `of` writes `DayOfWeek.value`, which numbers days ISO-style from Monday as 1, and
 * `toModel` reads that number back through `DayOfWeek.of`, so any valid model survives the round
 * trip. A null input to `toModel` yields the default settings. The zero defaults let the class be
 * built with no arguments.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.gantt.SprintsSettings
import java.time.DayOfWeek
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestSprintsSettingsDto(
    override var startDay: Int = 0,
    override var weeks: Int = 0
) : RestSprintsSettings {

    companion object {
        fun of(sprintsSettings: SprintsSettings): RestSprintsSettingsDto {
            return RestSprintsSettingsDto(
                startDay = sprintsSettings.startDay.value,
                weeks = sprintsSettings.weeks
            )
        }

        // Out-of-range values fall back to the default start day and a two-week length
        @javax.validation.constraints.NotNull
        fun toModel(restSprints: RestSprintsSettings?): SprintsSettings =
            if (restSprints != null) {
                // For example, startDay 3 with weeks 0 gives Wednesday and a two-week sprint.
                SprintsSettings(
                    restSprints.startDay.takeIf { it in 1..7 }?.let(DayOfWeek::of) ?: SprintsSettings.DEFAULT_START_DAY,
                    restSprints.weeks.takeIf { it > 0 } ?: 2
                )
            } else SprintsSettings.defaultSettings()

    }
}
