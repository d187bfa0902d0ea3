/*
 * Converts a fix-version update into a JSON DTO whose "versions" property holds one positional
 * array per version, and accepts only full updates.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.FixVersion
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.services.FixVersionsUpdate
import org.codehaus.jackson.annotate.JsonProperty

data class RestFixVersionsDto(
    @get:JsonProperty("versions")
    @param:JsonProperty("versions") override val versions: List<Array<Any?>>
) : RestFixVersions {
    companion object {
        @JvmStatic
        fun of(versions: FixVersionsUpdate): RestFixVersionsDto {
            if (versions is FixVersionsUpdate.FullUpdate) {
                return RestFixVersionsDto(versionRestArrays(versions.versions))
            } else {
                // Any other update kind is rejected here instead of being sent as a partial or
                // empty list.
                throw IllegalArgumentException("Only full updates supported for fix versions")
            }
        }

        private fun versionRestArrays(versions: Collection<FixVersion>) =
            versions.map {
                // Positions are fixed (id, name, date id, project key), so readers must index
                // elements in this order.
                arrayOf<Any?>(it.id, it.name, CalendarUtils.toDateId(it.date), it.projectKey)
            }
    }
}
