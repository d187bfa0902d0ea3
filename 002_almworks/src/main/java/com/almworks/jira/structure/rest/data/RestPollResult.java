/*
 * Gathers everything that one poll returns. Fields that are not filled stay null, and JAXB then
 * leaves them out of the serialized result.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestPollResult {
  @XmlElement
  public RestDataUpdate data;
  @XmlElement
  public RestForestUpdate forest;
  @XmlElement
  public RestForestHistory history;
  @XmlElement
  public String resolvedInForest;
  @XmlElement
  public String searchResult;
  @XmlElement
  public Boolean empty;

}
