/*
 * Result of a forest update request, bound by JAXB: the requested spec and starting version, the
 * new version, a full formula or incremental updates string, health, and any error; fields that do
 * not apply stay null.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.structure.commons.rest.RestStructureError;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestForestUpdate {
  @XmlElement
  public RestForestSpec spec;

  @XmlElement
  public RestVersion fromVersion;

  @XmlElement
  public RestVersion version;

  @XmlElement
  public String formula;

  @XmlElement
  public String updates;

  @XmlElement
  public RestHealthStatus healthStatus;

  @XmlElement
  public RestStructureError error;
}
