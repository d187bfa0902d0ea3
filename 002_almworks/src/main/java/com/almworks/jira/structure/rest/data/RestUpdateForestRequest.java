/*
 * JAXB request to change a forest: base and root values with an ordered list of possibly nested
 * actions.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUpdateForestRequest {
  @XmlElement
  public Long base;
  @XmlElement
  public Long root;
  @XmlElement
  public List<RestUploadableAction> actions;
}
