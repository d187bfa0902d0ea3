/*
 * Response payload for a "jira-based" baseline. It holds the stored start and finish date strings,
 * the two milestone flags, an optional timestamp range and the zone id as text. The type tag is
 * passed up to RestBaselineDataDto. Instances are built through of(), which copies these values
 * from the stored baseline data and converts the range and zone to their REST forms.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto
import com.almworks.structure.gantt.rest.data.RestTimestampRange
import com.almworks.structure.gantt.rest.data.RestTimestampRangeDto

import java.time.ZoneId

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestJiraBasedBaselineDataDto(name: String, override var startDate: String?, override var finishDate: String?,
                                   override var singleStartAsMilestone: Boolean, override var singleFinishAsMilestone: Boolean,
                                   override var range: RestTimestampRange?, var zoneId: String) :
        RestBaselineDataDto(name, "jira-based"), RestJiraBasedBaselineData {

    /**
     * Keeps name as a field of this class, which XmlAccessType.FIELD serializes directly.
     */
    override var name: String = name;

    companion object {
        @JvmStatic
        fun of(baseline: BaselineInfo, data: JiraBasedBaselineDataDto, zoneId: ZoneId, timestampRange: TimestampRange? = null): RestJiraBasedBaselineDataDto {
            // When no timestamp range is given, range stays null and nothing is converted; the
            // zone goes out as its id text, for example "UTC".
            val range: RestTimestampRange? = timestampRange?.let { RestTimestampRangeDto.toRest(it) }
            return RestJiraBasedBaselineDataDto(baseline.name, data.startDateSpec, data.finishDateSpec, data.singleStartAsMilestone, data.singleFinishAsMilestone, range, zoneId.id)
        }
    }
}
