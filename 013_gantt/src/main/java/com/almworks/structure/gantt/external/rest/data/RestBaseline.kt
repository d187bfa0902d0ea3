/*
 * Holds a serializable view of a baseline whose fields JAXB reads directly. fromModel copies the
 * model's values, formats createdAt as a UTC ISO timestamp and reduces type to its name, so the
 * response carries only strings, numbers and the params map.
 */
package com.almworks.structure.gantt.external.rest.data

import com.almworks.structure.gantt.api.baseline.Baseline
import com.almworks.structure.gantt.external.rest.toUtcString
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestBaseline(
    val id: Long,
    val ganttId: Long,
    val name: String,
    val createdAt: String,
    val creator: String,
    val type: String,
    val params: Map<String, Any>
) {
    companion object {
        fun fromModel(baseline: Baseline) = RestBaseline(
            id = baseline.id,
            ganttId = baseline.ganttId,
            name = baseline.name,
            createdAt = baseline.createdAt.toUtcString(),
            creator = baseline.creator,
            type = baseline.type.name,
            params = baseline.params
        )
    }
}
