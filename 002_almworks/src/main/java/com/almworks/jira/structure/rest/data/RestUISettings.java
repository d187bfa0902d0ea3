/*
 * JAXB holder for UI preferences shared by configuration responses and update requests; boxed
 * Booleans stay null when unset.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUISettings {
  @XmlElement
  public String autoSwitch;
  @XmlElement
  public Boolean autoCollapse;
  @XmlElement
  public Boolean keepStructureWhenNavigating;
}
