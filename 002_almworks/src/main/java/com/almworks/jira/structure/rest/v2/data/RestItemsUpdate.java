/*
 * JAXB-bound item update result: the version range, plus a string listing changed items, or "*"
 * for a full update.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestItemsUpdate {
  @XmlElement
  public RestVersion fromVersion;
  @XmlElement
  public RestVersion version;
  @XmlElement
  public String updated;
}
