/*
 * Extends the update result with the new issue id, an untyped update payload, and a list of
 * per-issue error reports.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueCreateResult extends RestIssueUpdateResult {
  @XmlElement
  public Long newIssue;

  @XmlElement
  public Object update;

  @XmlElement
  public List<ErrorReport> errors;
}
