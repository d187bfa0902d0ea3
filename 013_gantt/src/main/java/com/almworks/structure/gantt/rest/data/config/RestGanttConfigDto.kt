package com.almworks.structure.gantt.rest.data.config

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement

/**
 * REST representation of a gantt config
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestGanttConfigDto(
    override var id: Long = 0,
    public override var name: String = "",
    override var description: String? = null,
    override val params: Map<String, Any> = emptyMap(),
    public override val overrides: List<RestSliceDescriptionDto> = emptyList(),
    val permissions: RestConfigPermissions? = null,
    @XmlAttribute
    override val errors: Map<String, Any>? = null,
    override val userPermissionLevel: GanttPermissionLevel = GanttPermissionLevel.NONE,
    @XmlAttribute
    val hasMemoSlice: Boolean = false,
) : RestGanttConfig
