/*
 * Gives REST a copy of an Increment: a name and a from/to date ID pair, copied field by field in
 * both directions.
 */
package com.almworks.structure.gantt.rest.data.safe

import com.almworks.structure.gantt.safe.Increment

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestIncrement(
  @XmlElement
  var name: String = "",

  @XmlElement
  var fromDateId: Long = 0,

  @XmlElement
  var toDateId: Long = 0
) {
  companion object {
    fun fromModel(increment: Increment): RestIncrement = RestIncrement(
      name = increment.name,
      fromDateId = increment.fromDateId,
      toDateId = increment.toDateId
    )
  }

  /**
   * Builds a new Increment from the current field values; the defaults (empty name, zero IDs) are
   * passed through unchanged.
   */
  fun toModel(): Increment = Increment(name, fromDateId, toDateId)
}
