/*
 * Immutable data-class form of the export config that toExportConfig fills, with equality and
 * hashing from all four fields. Overrides binds the RestExportGanttConfig type parameter to
 * RestSliceDescription, and only errors may be null.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel
import com.almworks.structure.gantt.rest.data.config.RestSliceDescription
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestExportGanttConfigDto(
        override val userPermissionLevel: GanttPermissionLevel,
        override val params : Map<String, Any>,
        override val overrides: List<RestSliceDescription>,
        override val errors: Map<String, Any>?): RestExportGanttConfig<RestSliceDescription>
