/*
 * Reduces scheduling settings to four flags that say whether the start, finish, resolution and
 * milestone dates are date-only, for REST transfer through JAXB field access.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.config.SchedulingSettings
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import kotlin.jvm.JvmStatic

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestSchedulingFieldsDto(
    override val startDateOnly: Boolean,
    override val finishDateOnly: Boolean,
    override val resolutionDateOnly: Boolean,
    override val milestoneDateOnly: Boolean
) : RestSchedulingFields {
    companion object {
        @JvmStatic
        fun of(settings: SchedulingSettings): RestSchedulingFieldsDto {
            // Reads isDateOnly from each of the four settings in constructor order, so
            // resolutionFinish fills resolutionDateOnly.
            return RestSchedulingFieldsDto(
                settings.start.isDateOnly,
                settings.finish.isDateOnly,
                settings.resolutionFinish.isDateOnly,
                settings.milestone.isDateOnly)
        }
    }
}
