/*
 * JAXB-mapped carrier for one forest update sent over REST. buildForestUpdate fills it and sets at
 * most one of formula (full forest) or updates (change list), alongside versions, health, error
 * and needsUpdate.
 */
package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestForestUpdate {
  @XmlElement public RestForestSpec spec;
  @XmlElement public RestVersion fromVersion;
  @XmlElement public RestVersion version;
  @XmlElement public String formula;
  @XmlElement public String updates;
  @XmlElement public RestHealthStatus healthStatus;
  @XmlElement public RestStructureError error;
  @XmlElement public Boolean needsUpdate;

}
