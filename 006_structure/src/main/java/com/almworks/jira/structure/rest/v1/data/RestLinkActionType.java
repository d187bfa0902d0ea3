/*
 * Wraps a single link action type string as an XML root element.
 */
package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestLinkActionType {
  @XmlElement
  public String type;
}
