/*
 * JAXB pair of synchronizer id and description; id is primitive, so absent input leaves 0.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestSynchronizer {
  @XmlElement
  public long id;
  @XmlElement
  public String description;
}
