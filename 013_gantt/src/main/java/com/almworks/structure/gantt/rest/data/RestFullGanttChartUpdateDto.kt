/*
 * Converts a full versioned Gantt chart update into the array- and map-based shape returned over
 * REST. The factory passes each part of the update to one GanttArraySerializer. Bars, dependencies
 * and versions become lists of arrays, while resource settings and sprints become maps. The time
 * range goes through RestTimestampRangeDto.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.GanttArraySerializer
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/**
 * <p>Data transfer object which contains all the data required to render the Gantt chart.</p>
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestFullGanttChartUpdateDto(
    override val bars: List<Array<Any?>>,
    override val dependencies: List<Array<Any?>>,
    override val range: RestTimestampRangeDto,
    override val resourceSettings: Map<String, Array<Any?>>,
    override val sprints: Map<Long, List<Array<Any?>>>,
    override val versions: List<Array<Any?>>
) : RestFullGanttChartUpdate {

    companion object {
        @JvmStatic
        fun of(
            update: VersionedGanttChartUpdate.FullUpdate,
            serializer: GanttArraySerializer
        ): RestFullGanttChartUpdateDto {
            // Each bars value is destructured, and only its first component is serialized. The
            // resulting list order follows the iteration order of values().
            val barArrays = update.bars.values().map { (bar) ->
                serializer.toArray(bar)
            }
            val dependencyArrays = update.dependencies.map { serializer.toArray(it) }
            val rangeDto = RestTimestampRangeDto.toRest(update.range)
            val resourceSettingsMap = serializer.toMap(update.resourceSettings)
            val sprintsMap = serializer.toMap(update.sprints)
            val versionArrays = update.versions.map { serializer.toArray(it) }

            // Bars, dependencies and versions all have the type List<Array<Any?>>, so swapping
            // them here would still compile. Keep this positional order matching the constructor.
            return RestFullGanttChartUpdateDto(
                barArrays,
                dependencyArrays,
                rangeDto,
                resourceSettingsMap,
                sprintsMap,
                versionArrays
            )
        }
    }
}
