/*
 * Holds the project ids whose versions are shown and whether those versions stay visible, for REST
 * transfer.
 */
package com.almworks.structure.gantt.rest.data

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestVersionsSettingsDto(
        override var projectIds: Collection<Long> = listOf(),
        var alwaysVisible: Boolean = false) : RestVersionsSettings {

    companion object {
        /**
         * The collection is stored as passed, without a copy, and the defaults allow construction
         * with no arguments.
         */
        fun of(projectIdsForVersions: Collection<Long>, alwaysVisible: Boolean) =
                RestVersionsSettingsDto(
                projectIdsForVersions,
                alwaysVisible)
    }

}
