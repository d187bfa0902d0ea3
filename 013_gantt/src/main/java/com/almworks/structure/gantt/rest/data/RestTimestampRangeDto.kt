/*
 * Carries a start and finish timestamp pair over REST in both directions. `toRest` copies a
 * `TimestampRange` field for field, and the JsonCreator constructor lets Jackson build the object
 * from incoming JSON.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.TimestampRange
import com.fasterxml.jackson.annotation.JsonCreator
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestTimestampRangeDto @JsonCreator constructor(
    override val start: Long,
    override val finish: Long
) : RestTimestampRange {

    companion object {
        @JvmStatic
        fun toRest(range: TimestampRange): RestTimestampRangeDto =
            RestTimestampRangeDto(range.start, range.finish)
    }
}
