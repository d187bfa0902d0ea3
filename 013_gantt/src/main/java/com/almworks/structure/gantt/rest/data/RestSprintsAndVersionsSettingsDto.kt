/*
 * Converts sprint and version settings between the SprintsAndVersionsSettings model and a REST DTO
 * in both directions. toModel reads a possibly null DTO into the model, and of builds a DTO from
 * the model. The nested sprint, version and additional-sprint DTOs are converted by their own
 * toModel and of methods.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.gantt.SprintsAndVersionsSettings
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import kotlin.jvm.JvmStatic

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestSprintsAndVersionsSettingsDto(
        override var sprints: RestSprintsSettingsDto? = null,
        override var versions: RestVersionsSettingsDto? = null,
        override var additionalSprintSettings: Collection<RestAdditionalSprintSettingsDto>? = null,
        val generateDates: Boolean = false
) : RestSprintsAndVersionsSettings {

    companion object {

        @JvmStatic
        fun toModel(bean: RestSprintsAndVersionsSettingsDto?): SprintsAndVersionsSettings =
            if (bean == null) SprintsAndVersionsSettings.defaultSettings()
            else bean.run {
            // If versions is missing, this passes null project ids and false for alwaysVisible. A
            // null additional list stays null, and mapNotNull drops any entry whose toModel
            // returns null.
            SprintsAndVersionsSettings.of(
                RestSprintsSettingsDto.toModel(sprints),
                versions?.projectIds,
                additionalSprintSettings?.mapNotNull { RestAdditionalSprintSettingsDto.toModel(it) },
                generateDates,
                versions?.alwaysVisible ?: false)
        }

        @JvmStatic
        fun of(sprintsAndVersionsSettings: SprintsAndVersionsSettings, jiraAgile: GreenHopperIntegration?): RestSprintsAndVersionsSettingsDto {
            return sprintsAndVersionsSettings.run {
                // Maps every additional sprint setting with the given jiraAgile, which may be
                // null, and copies generateDates unchanged.
                RestSprintsAndVersionsSettingsDto(
                    RestSprintsSettingsDto.of(sprintsAndVersionsSettings.sprints),
                    RestVersionsSettingsDto.of(projectIdsForVersions, versionsAlwaysVisible),
                    additionalSprintSettings.map { RestAdditionalSprintSettingsDto.of(it, jiraAgile) },
                    generateDates)
            }
        }
    }
}
