/*
 * JAXB root wrapper that carries the generator list returned by the generator endpoint.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestGeneratorsResponse {
  @XmlElement
  public List<RestStructureGenerator> generators;
}
