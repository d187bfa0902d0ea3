/*
 * Defines shared, stateless function objects that read a project, issue type or priority, or their
 * IDs, from a Jira issue. The four written out inline return null for a null argument rather than
 * throwing.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;

public class JiraFuncPendingAdditions {
  public static final La<Issue, Project> ISSUE_PROJECT = new La<Issue, Project>() {
    @Override
    public Project la(Issue argument) {
      // A null issue yields a null project, so callers can pass a missing issue without a check.
      return argument == null ? null : argument.getProjectObject();
    }
  };

  public static final La<Issue, IssueType> ISSUE_ISSUETYPE = new La<Issue, IssueType>() {
    @Override
    public IssueType la(Issue argument) {
      return argument == null ? null : argument.getIssueTypeObject();
    }
  };

  public static final La<IssueType, String> ISSUETYPE_ID = new La<IssueType, String>() {
    @Override
    public String la(IssueType argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<Issue, Priority> ISSUE_PRIORITY = new La<Issue, Priority>() {
    @Override
    public Priority la(Issue argument) {
      return argument == null ? null : argument.getPriorityObject();
    }
  };

  /**
   * Declaration order matters here: static fields initialize top to bottom, so ISSUE_PROJECT,
   * ISSUE_ISSUETYPE, ISSUETYPE_ID and ISSUE_PRIORITY must stay declared above these lines.
   */
  public static final La<Issue, Long> ISSUE_PROJECTID = ISSUE_PROJECT.supply(JiraFunc.PROJECT_ID);
  public static final La<Issue, String> ISSUE_ISSUETYPEID = ISSUE_ISSUETYPE.supply(ISSUETYPE_ID);
  /**
   * The priority ID goes through the shared JiraFunc.ISSUECONSTANT_ID rather than a
   * priority-specific function like ISSUETYPE_ID.
   */
  public static final La<Issue, String> ISSUE_PRIORITYID = ISSUE_PRIORITY.supply(JiraFunc.ISSUECONSTANT_ID);
}
