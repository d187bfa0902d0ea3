/*
 * Extends RestIssueConstant with the sub-task flag for issue types.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.util.La;
import com.atlassian.jira.issue.issuetype.IssueType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueType extends RestIssueConstant {
  /**
   * Works like FROM_CONSTANT, mapping null to null, but produces RestIssueType.
   */
  public static final La<IssueType, RestIssueType> FROM_TYPE = new La<IssueType, RestIssueType>() {
    @Override
    public RestIssueType la(IssueType type) {
      return type == null ? null : new RestIssueType(type);
    }
  };

  @XmlElement
  public Boolean subTask;

  public RestIssueType() {
  }

  /**
   * The superclass copies the shared constant fields, and only subTask is added here.
   */
  public RestIssueType(IssueType type) {
    super(type);
    subTask = type.isSubTask();
  }
}
