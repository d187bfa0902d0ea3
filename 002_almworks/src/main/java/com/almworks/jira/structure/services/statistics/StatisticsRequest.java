/*
 * JAXB-bound request carrying a map of named numeric statistics and a platform server identifier,
 * each as an XML element.
 */
package com.almworks.jira.structure.services.statistics;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StatisticsRequest {
  @XmlElement public Map<String, Double> statistics;
  @XmlElement public String platformServerId;
}
