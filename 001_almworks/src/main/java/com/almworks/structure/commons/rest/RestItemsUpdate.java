/*
 * REST payload holding a starting version, a resulting version and an updated string, each marked
 * as an XML element.
 */
package com.almworks.structure.commons.rest;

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
