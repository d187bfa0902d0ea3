package com.almworks.structure.gantt.rest.data.resources

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/** Resource details */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class ResourceInfoDto(
        val resourceItemId: String,
        val name: String,
        val icon: String?
)
