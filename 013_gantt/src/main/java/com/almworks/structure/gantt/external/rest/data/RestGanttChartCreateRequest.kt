/*
 * Defines the request body for creating a gantt chart. When fields are absent, structureId stays
 * 0, startDate stays empty, and name, configId and configName stay null.
 */
package com.almworks.structure.gantt.external.rest.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestGanttChartCreateRequest {
    @XmlElement
    var structureId: Long = 0

    @XmlElement
    var startDate: String = ""

    @XmlElement
    var name: String? = null

    @XmlElement
    var configId: Long? = null

    @XmlElement
    var configName: String? = null
}
