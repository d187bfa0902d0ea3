/*
 * REST form of one slice. withDelocalizedParams turns it into SliceParams by parsing the numeric
 * query type and structure type, mapping sections through
 * RestSliceDescriptionFactory.sectionsFromRest and delocalizing params with the given
 * DoubleConverter.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.config.SliceQueryDescription
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestSliceDescriptionDto(
    override var query: RestSliceQueryDto = RestSliceQueryDto(),
    override var name: String = "",
    override var enabled: Boolean = false,
    sections: List<String>? = null,
    override val params: Map<String, Any> = mapOf()
    ) : RestSliceDescription {
  /**
   * A null sections argument becomes an empty list, so this property is never null.
   */
  override val sections: List<String> = sections ?: emptyList()

  fun withDelocalizedParams(doubleConverter: DoubleConverter): SliceParams {
    val queryType = parseQueryType(this.query.type)
    // The local query shadows the property, so this.query still refers to the REST query DTO.
    val query = SliceQueryDescription(queryType, this.query.query, this.query.issueTypes, this.query.structureType.parseStructureType())
    return SliceParams(query, name, enabled, RestSliceDescriptionFactory.sectionsFromRest(sections),
        RestSliceDescriptionFactory.delocalizeParams(params, doubleConverter))
  }
}
