/*
 * Carries the inherited UI settings plus three optional fields: an issue id, a project string and
 * an agile board id. Each stays null unless set.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.rest.data.RestUISettings;

import javax.xml.bind.annotation.XmlElement;

public class RestUpdateUIConfigRequest extends RestUISettings {
  @XmlElement
  public Long forIssue;

  @XmlElement
  public String forProject;

  @XmlElement
  public Long forAgileBoard;
}
