/*
 * Carries an incremental update to resource settings as lists of added, changed and removed ids,
 * plus data arrays keyed by id for the changed resources, with fields bound directly by JAXB.
 */
package com.almworks.structure.gantt.rest.data

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestIncrementalResourceSettingsUpdateDto(
    override val addedIds: List<String>,
    override val changedIds: List<String>,
    override val removedIds: List<String>,
    override val changedResources: Map<String, Array<Any?>>
): RestIncrementalResourceSettingsUpdate {
    companion object {
        /**
         * Passes the four arguments to the constructor in the same order without copying or
         * checking them, so the DTO shares the caller's lists and map.
         */
        fun of(
            added: List<String>,
            changed: List<String>,
            removed: List<String>,
            changedData: Map<String, Array<Any?>>
        ): RestIncrementalResourceSettingsUpdateDto {
            return RestIncrementalResourceSettingsUpdateDto(added, changed, removed, changedData)
        }
    }
}
