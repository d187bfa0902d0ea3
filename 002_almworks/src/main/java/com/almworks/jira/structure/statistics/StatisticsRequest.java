/*
 * JAXB-bound request body carrying statistic values by name together with a platform server id.
 */
package com.almworks.jira.structure.statistics;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StatisticsRequest {

  @XmlElement
  public Map<String, Double> statistics;
  @XmlElement
  public String platformServerId;
}
