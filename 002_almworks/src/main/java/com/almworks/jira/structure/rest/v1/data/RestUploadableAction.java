/*
 * A serializable record with an action string, issue ids, a forest string and under/after/before
 * ids. The actions field holds records of the same type, so one payload can form a tree.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUploadableAction {
  @XmlElement public String action;
  @XmlElement public Long issue;
  @XmlElement public List<Long> issues;
  @XmlElement public String forest;

  @XmlElement
  public Long under;

  @XmlElement
  public Long after;

  @XmlElement
  public Long before;

  @XmlElement public List<RestUploadableAction> actions;
}
