/*
 * JAXB bean for one item: plain summary and description, rendered description HTML, and extra
 * named params.
 */
package com.almworks.jira.structure.rest.v2.data

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestGenericItem {
  @XmlElement
  var summary: String? = null
  @XmlElement
  var description: String? = null
  @XmlElement
  var descriptionHtml: String? = null
  /**
   * LinkedHashMap keeps params in the order they are added.
   */
  @XmlElement
  val params: MutableMap<String, Any?> = LinkedHashMap<String, Any?>()
}
