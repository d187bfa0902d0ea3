package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.rest.data.RestIssueConstant;
import com.almworks.jira.structure.util.La;
import com.atlassian.jira.issue.status.Status;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An issue status as an issue constant.
 */
@XmlRootElement
public class RestIssueStatus extends RestIssueConstant {
  /**
   * Converter that maps a null status to null.
   */
  public static final La<Status, RestIssueStatus> FROM_STATUS = new La<Status, RestIssueStatus>() {
    @Override
    public RestIssueStatus la(Status status) {
      // A null status yields null rather than a constant with empty fields.
      return status == null ? null : new RestIssueStatus(status);
    }
  };

  /**
   * JAXB needs a no-argument constructor to build the object from a request.
   */
  public RestIssueStatus() {
  }

  public RestIssueStatus(Status status) {
    super(status);
  }
}
