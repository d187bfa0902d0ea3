/*
 * JAXB fills this request body; any field left out keeps its default of 0 or an empty string.
 */
package com.almworks.structure.gantt.rest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestStopLevelingRequest {
  @XmlElement
  var ganttId: Long = 0L

  @XmlElement
  var nodeId: String = ""

  @XmlElement
  var version: Long = 0L
}
