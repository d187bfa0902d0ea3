/*
 * Holds a serializable view of a gantt chart that JAXB writes field by field. fromModel copies the
 * chart's values, turning startDate into text with toString() and createdAt into a UTC ISO
 * timestamp.
 */
package com.almworks.structure.gantt.external.rest.data

import com.almworks.structure.gantt.api.gantt.GanttChart
import com.almworks.structure.gantt.external.rest.toUtcString
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestGanttChart(val id: Long,
                     val structureId: Long,
                     val startDate: String,
                     val configId: Long,
                     val configName: String,
                     val name: String?,
                     val createdAt: String,
                     val creator: String) {

    companion object {
        /**
         * Every value is taken straight from the model except the two dates. name is passed
         * through as is and is the only field that may be null.
         */
        fun fromModel(gantt: GanttChart) =
            RestGanttChart(
                id = gantt.id,
                structureId = gantt.structureId,
                startDate = gantt.startDate.toString(),
                configId = gantt.configId,
                configName = gantt.configName,
                name = gantt.name,
                createdAt = gantt.createdAt.toUtcString(),
                creator = gantt.creator
            )
    }
}
