/*
 * JAXB snapshot of named integer counters in stats, stamped with timestamp; toString prints both
 * for logging.
 */
package com.almworks.jira.structure.rest.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestStatistics {
  @XmlElement
  public Long timestamp;
  @XmlElement
  public Map<String, Integer> stats;

  @Override
  public String toString() {
    return "RestStatistics{" +
            "timestamp=" + timestamp +
            ", stats=" + stats +
            '}';
  }
}
