/*
 * REST form of a slice query, mapped by JAXB from its fields. Its type and structureType stay
 * numeric until RestSliceDescriptionDto.withDelocalizedParams parses them.
 */
package com.almworks.structure.gantt.rest.data.config

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestSliceQueryDto(
  override var type: Int = 0,
  override var query: String? = null,
  override var issueTypes: List<String>? = null,
  override var structureType: Int? = null,
): RestSliceQuery
