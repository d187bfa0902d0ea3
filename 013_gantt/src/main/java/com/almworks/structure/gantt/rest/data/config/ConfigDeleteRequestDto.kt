package com.almworks.structure.gantt.rest.data.config

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/**
 * The body of a config deletion: the id of the config that takes the deleted one's place in the
 * gantts using it, 0 for none.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class ConfigDeleteRequestDto(var id: Long = 0)
