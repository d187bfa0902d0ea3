/*
 * A JAXB bean carrying the available generators and effectors, plus two optional flags saying
 * whether each kind may be configured.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestAutomationResponse {

  @XmlElement
  public List<RestStructureGenerator> generators;

  @XmlElement
  public List<RestEffector> effectors;

  @XmlElement
  public Boolean generatorConfigurationAllowed;

  @XmlElement
  public Boolean effectorConfigurationAllowed;
}
