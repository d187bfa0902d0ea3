/*
 * Converts custom timeline markers between the domain CustomMarker and a JAXB-annotated REST form.
 * Going out, the marker's date becomes an integer date id; coming in, toModel turns it back into a
 * local date. Incoming markers are checked there, and a failed check throws Gantt400Exception with
 * a localized message key.
 */
package com.almworks.structure.gantt.rest.data.marker

import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.exception.Gantt400Exception
import com.almworks.structure.gantt.timeline.CustomMarker

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestCustomMarker {
    @XmlElement
    var id: Long = 0

    @XmlElement
    var date: Int = 0

    @XmlElement
    var name: String = ""

    @XmlElement
    var colorId: Int = 0

    @XmlElement
    var customColor: Int = 0


    companion object {
        private const val MAX_COLOR_ID = 6

        @JvmStatic
        fun of(customMarker: CustomMarker) = RestCustomMarker().apply {
            id = customMarker.id
            // The REST form carries the date as a CalendarUtils integer id, which toModel reverses
            // with toLocalDate.
            date = CalendarUtils.toDateId(customMarker.date)
            name = customMarker.name
            colorId = customMarker.colorId
            this.customColor = customMarker.customColor
        }

        @JvmStatic
        fun toModel(customMarker: RestCustomMarker): CustomMarker {
            // A rejected id becomes null, so it falls to the same badDate error as a null result,
            // with the raw id as its parameter.
            val date =
                customMarker.date.let {
                    try {
                        CalendarUtils.toLocalDate(it)
                    } catch (ex: CalendarUtils.InvalidDateIdException) {
                        null
                    }
                }
                    ?: throw Gantt400Exception(I18nText("s.gantt.markers.validation.badDate", customMarker.date))

            // Checks run in order and the first failure throws: a name of only spaces fails here,
            // and a 191-character name fails the next check.
            validate(customMarker.name.isNotBlank(), "s.gantt.markers.validation.emptyName")
            validate(
                customMarker.name.length <= 190,
                "s.gantt.markers.validation.longName",
                190
            )
            // Bounds are inclusive, so colorId 6 passes and 7 throws with 7 as the message
            // parameter.
            validate(
                customMarker.colorId in 0..MAX_COLOR_ID,
                "s.gantt.markers.validation.color",
                customMarker.colorId
            )

            return CustomMarker(
                customMarker.id,
                customMarker.name,
                date,
                customMarker.colorId,
                customMarker.customColor
            )
        }

        private fun validate(condition: Boolean, message: String, vararg params: Any) {
            if (!condition) throw Gantt400Exception(I18nText(message, *params))
        }
    }
}
