/*
 * JAXB bean holding errors keyed by field name, along with the item being validated and its field
 * definitions.
 */
package com.almworks.jira.structure.rest.v2.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestValidateNewItemResponse {
  @XmlElement
  var fieldErrors: Map<String, String>? = null

  /**
   * Starts as an empty map rather than null.
   */
  init {
    fieldErrors = emptyMap()
  }

  @XmlElement
  var item: RestGenericItem? = null

  @XmlElement
  var fields: List<RestStructureField>? = null
}
