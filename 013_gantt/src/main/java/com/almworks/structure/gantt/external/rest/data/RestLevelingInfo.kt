/*
 * Converts a ResourceLevelingInfo model into a JAXB-annotated object whose fields are serialized
 * directly through field access as the REST representation. Each resource is converted on its own
 * through RestLevelingResource.fromModel.
 */
package com.almworks.structure.gantt.external.rest.data

import com.almworks.structure.gantt.api.leveling.ResourceLevelingInfo
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestLevelingInfo constructor(val ganttId: Long,
                                   val nodeId: String,
                                   val version: Long,
                                   val user: String,
                                   val progress: Int,
                                   val startDay: String,
                                   val resources: List<RestLevelingResource>,
                                   val options: Map<String, String>) {

    companion object {
        fun fromModel(levelingInfo: ResourceLevelingInfo): RestLevelingInfo {
            return levelingInfo.run {
                // Progress is narrowed with toInt and the start date becomes its toString text;
                // options pass through as the same map.
                RestLevelingInfo(ganttId, nodeId, version, user, progress.toInt(), startDate.toString(),
                        resources.map { RestLevelingResource.fromModel(it) }, options)
            }
        }
    }
}
