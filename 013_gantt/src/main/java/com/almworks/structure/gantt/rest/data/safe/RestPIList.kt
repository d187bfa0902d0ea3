/*
 * REST form of a PI list with its ID, name and increments. It converts to and from the PIList
 * model and maps each increment through RestIncrement, keeping list order.
 */
package com.almworks.structure.gantt.rest.data.safe

import com.almworks.structure.gantt.safe.PIList

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestPIList(
  @XmlElement
  var id: Long = 0,

  @XmlElement
  var name: String = "",

  @XmlElement
  var increments: List<RestIncrement> = emptyList()
) {
  companion object {
    fun fromModel(piList: PIList): RestPIList = RestPIList(
      id = piList.id,
      name = piList.name,
      increments = piList.increments.map { RestIncrement.fromModel(it) }
    )
  }

  /**
   * Each call builds new Increment objects; an empty list gives a PIList with no increments.
   */
  fun toModel(): PIList = PIList(id, name, increments.map { it.toModel() })
}
