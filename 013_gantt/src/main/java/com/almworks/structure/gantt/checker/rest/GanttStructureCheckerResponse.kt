/*
 * Status-check body with a structure version and an error message, either of which may be null.
 */
package com.almworks.structure.gantt.checker.rest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
data class GanttStructureCheckerResponse(
        @XmlElement val structureVersion: String?,
        @XmlElement val errorMessage: String?,
)
