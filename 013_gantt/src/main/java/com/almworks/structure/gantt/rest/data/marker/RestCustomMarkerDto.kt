/*
 * Converts custom timeline markers between the CustomMarker model and an XML-bound REST form that
 * stores the date as an integer date id. `of` copies a model out unchanged. `toModel` first parses
 * the date id, then checks the name and colour, and rejects bad input with a Gantt400Exception
 * carrying an I18nText message key.
 */
package com.almworks.structure.gantt.rest.data.marker

import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.exception.Gantt400Exception
import com.almworks.structure.gantt.timeline.CustomMarker
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import kotlin.jvm.JvmStatic

@XmlRootElement
class RestCustomMarkerDto {
    @field:XmlElement
    var id = 0L
    @field:XmlElement
    var date = 0
    @field:XmlElement
    var name = ""
    @field:XmlElement
    var colorId = 0
    @field:XmlElement
    var customColor = 0
    @field:XmlElement
    var alwaysVisible = false

    companion object {
        /**
         * Highest accepted colorId: toModel allows 0 through 6 inclusive, so 6 passes and 7 is
         * rejected.
         */
        private const val MAX_COLOR_ID = 6

        @JvmStatic
        fun of(customMarker: CustomMarker): RestCustomMarkerDto {
            val dto = RestCustomMarkerDto()
            dto.id = customMarker.id
            dto.date = CalendarUtils.toDateId(customMarker.date)
            dto.name = customMarker.name
            dto.colorId = customMarker.colorId
            dto.customColor = customMarker.customColor
            dto.alwaysVisible = customMarker.alwaysVisible
            return dto
        }

        @JvmStatic
        fun toModel(customMarker: RestCustomMarkerDto): CustomMarker {
            // A bad date id becomes a 400 error naming the raw id, whether the conversion throws
            // InvalidDateIdException or yields null; this runs before the name checks, so it is
            // reported first.
            val date = try {
                CalendarUtils.toLocalDate(customMarker.date)
            } catch (ex: CalendarUtils.InvalidDateIdException) {
                null
            } ?: throw Gantt400Exception(i18nText = I18nText("s.gantt.markers.validation.badDate", customMarker.date))

            validate(customMarker.name.isNotBlank(), "s.gantt.markers.validation.emptyName")
            // Length counts UTF-16 chars, so 190 passes and 191 fails; the limit goes into the
            // message as its parameter.
            validate(customMarker.name.length <= 190, "s.gantt.markers.validation.longName", 190)
            validate(customMarker.colorId in 0..MAX_COLOR_ID, "s.gantt.markers.validation.color", customMarker.colorId)
            return CustomMarker(customMarker.id, customMarker.name, date, customMarker.colorId, customMarker.customColor, customMarker.alwaysVisible)
        }

        /**
         * Throws on the first false condition, so each call reports at most one error; the
         * parameters are spread into the I18nText.
         */
        private fun validate(condition: Boolean, message: String, vararg parameters: Any) {
            if (!condition) {
                throw Gantt400Exception(i18nText = I18nText(message, *parameters))
            }
        }
    }
}
