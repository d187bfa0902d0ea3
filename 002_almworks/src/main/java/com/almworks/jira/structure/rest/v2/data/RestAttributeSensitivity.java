/*
 * A JAXB bean pairing an integer sensitivity mode with the attribute specs listed as
 * non-sensitive.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestAttributeSpec;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestAttributeSensitivity {
  @XmlElement
  public int sensitivityMode;

  @XmlElement
  public List<RestAttributeSpec> nonSensitiveAttributeSpecs;
}
