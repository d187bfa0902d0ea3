/*
 * Partial update body for a PI list; a null field marks a value left out, unlike an empty string
 * or list.
 */
package com.almworks.structure.gantt.rest.data.safe

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestPIListUpdate(
  @XmlElement
  var name: String? = null,

  @XmlElement
  var increments: List<RestIncrement>? = null
)
