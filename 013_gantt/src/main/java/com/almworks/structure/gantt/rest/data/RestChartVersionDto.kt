/*
 * Gives REST clients a data version's signature and version number. As a data class, two instances
 * are equal when both numbers match.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.jira.structure.api.pull.DataVersion
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestChartVersionDto(
    override val signature: Int,
    override val version: Int
) : RestChartVersion {

    companion object {
        fun from(version: DataVersion) = RestChartVersionDto(version.signature, version.version)
    }
}
