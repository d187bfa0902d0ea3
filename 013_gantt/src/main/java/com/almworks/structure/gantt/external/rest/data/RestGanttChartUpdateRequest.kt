/*
 * Defines the request body for updating a gantt chart, in which every field is optional and starts
 * as null.
 */
package com.almworks.structure.gantt.external.rest.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestGanttChartUpdateRequest {
    @XmlElement
    var startDate: String? = null

    @XmlElement
    var name: String? = null

    @XmlElement
    var configId: Long? = null

    @XmlElement
    var configName: String? = null

    /**
     * Returns true only when all four fields are null, so an empty string for name or startDate
     * still counts as supplied.
     */
    fun isEmpty() = listOf(startDate, name, configId, configName).all { it == null }
}
