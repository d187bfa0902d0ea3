/*
 * Turns a server-side incremental Gantt chart update into a REST DTO that JAXB writes field by
 * field. The companion's `of` builds each part from the matching part of the update. Bars,
 * dependencies and versions become arrays through one shared serializer. Rows, boards and
 * baselines become lists of ids, resource ids become strings, and sprints and resource settings
 * become maps.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.gantt.ServerGanttIdFactory
import com.almworks.structure.gantt.rest.GanttArraySerializer
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/**
 * Field access means JAXB reads the backing fields of these constructor properties directly.
 * `changedBaselines` is the only property that does not override
 * `RestIncrementalGanttChartUpdate`.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestIncrementalGanttChartUpdateDto(
    override val fromVersion: RestChartVersionDto,
    override val changedBars: List<Array<Any?>>,
    override val addedRows: Collection<Long>,
    override val removedRows: Collection<Long>,
    override val addedDependencies: List<Array<Any?>>,
    override val changedDependencies: List<Array<Any?>>,
    override val removedDependencies: List<Array<Any?>>,
    override val range: RestTimestampRangeDto,
    override val resourceSettings: RestIncrementalResourceSettingsUpdate,
    override val changedSprints: Map<Long, List<Array<Any?>>>,
    override val removedBoards: Collection<Long>,
    override val addedVersions: List<Array<Any?>>,
    override val removedVersions: List<Array<Any?>>,
    override val changedVersions: List<Array<Any?>>,
    val changedBaselines: Collection<Long>
) : RestIncrementalGanttChartUpdate {

    companion object {
        /**
         * Built once with `ServerGanttIdFactory` and reused by every `of` call.
         */
        private val serializer = GanttArraySerializer(ServerGanttIdFactory)

        fun of(update: VersionedGanttChartUpdate.IncrementalUpdate): RestIncrementalGanttChartUpdateDto {
            // Arguments follow constructor order. Added and changed dependency ids are both looked
            // up in `changedDependencies`, and `!!` throws a NullPointerException for any id with
            // no entry there. Removed dependencies are serialized from their ids alone. Resource
            // ids go through `toString()`, so they arrive as strings while rows and boards stay as
            // longs.
            return RestIncrementalGanttChartUpdateDto(
                RestChartVersionDto.from(update.fromVersion),
                update.changedBars.map(serializer::toArray),
                update.addedRows.seq().toList(),
                update.removedRows.seq().toList(),
                update.addedDependencyIds.asSequence().map { update.changedDependencies[it] }.map { serializer.toArray(it!!) }.toList(),
                update.changedDependencyIds.asSequence().map { update.changedDependencies[it] }.map { serializer.toArray(it!!) }.toList(),
                update.removedDependencyIds.map(serializer::toArray),
                RestTimestampRangeDto.toRest(update.range),
                RestIncrementalResourceSettingsUpdateDto.of(
                    update.addedResourceIds.map { it.toString() },
                    update.changedResourceIds.map { it.toString() },
                    update.removedResourceIds.map { it.toString() },
                    serializer.toMap(update.changedResourceSettings)
                ),
                serializer.toMap(update.changedSprints),
                update.removedBoards.seq().toList(),
                update.addedVersions.map(serializer::toArray),
                update.removedVersions.map(serializer::toArray),
                update.changedVersions.map(serializer::toArray),
                update.changedBaselines.toList()
            )
        }
    }
}
