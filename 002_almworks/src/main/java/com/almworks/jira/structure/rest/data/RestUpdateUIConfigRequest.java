/*
 * UI settings update that also names its context: an issue, a project given as a string, or an
 * agile board.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlElement;

public class RestUpdateUIConfigRequest extends RestUISettings {
  @XmlElement
  public Long forIssue;
  @XmlElement
  public String forProject;
  @XmlElement
  public Long forAgileBoard;
}
