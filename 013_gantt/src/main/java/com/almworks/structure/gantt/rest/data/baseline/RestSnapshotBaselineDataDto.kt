/*
 * Response payload for a "snapshot" baseline: its name, the type tag, the saved time range and one
 * positional array per bar. of() takes bars already merged into one per row id. It flattens each
 * bar with toRestArray and converts the stored range to RestTimestampRangeDto.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.almworks.structure.gantt.baseline.BaselineBarDto
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.SnapshotBaselineDataDto
import com.almworks.structure.gantt.rest.data.RestTimestampRangeDto

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestSnapshotBaselineDataDto(name: String, override val bars: List<Array<Any?>>, override val range: RestTimestampRangeDto)
    : RestBaselineDataDto(name, "snapshot"), RestSnapshotBaselineData {
    override val name: String = name

    companion object {
        @JvmStatic
        fun toRestArray(rowId: Long, bar: BaselineBarDto): Array<Any?> = arrayOf(
                rowId,
                bar.type.code,
                bar.start,
                bar.finish,
                bar.progress,
                bar.startEdgeMilestone,
                bar.finishEdgeMilestone
        )

        @JvmStatic
        fun of(baseline: BaselineInfo, mergedBars: Map<Long, BaselineBarDto>, data: SnapshotBaselineDataDto): RestSnapshotBaselineDataDto {
            // Bars follow the map's iteration order, and each map key becomes slot 0 of its array.
            val restBars = mergedBars.entries.map { (rowId, bar) -> toRestArray(rowId, bar) }
            return RestSnapshotBaselineDataDto(baseline.name, restBars, RestTimestampRangeDto.toRest(data.range))
        }
    }
}
