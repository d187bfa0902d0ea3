/*
 * JAXB form of one forest action: its kind, one or many issues, a forest string, under, after and
 * before positions, and nested actions of the same type forming a tree.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUploadableAction {
  @XmlElement
  public String action;
  @XmlElement
  public Long issue;
  @XmlElement
  public List<Long> issues;
  @XmlElement
  public String forest;
  @XmlElement
  public Long under;
  @XmlElement
  public Long after;
  @XmlElement
  public Long before;
  @XmlElement
  public List<RestUploadableAction> actions;
}
