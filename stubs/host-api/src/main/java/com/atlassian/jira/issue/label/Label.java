/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.label;

public class Label {
  private final String myLabel;

  /**
   * The id and issue id are dropped in this stub; the host's Label keeps both.
   */
  public Label(Long id, Long issueId, String label) {
    myLabel = label;
  }

  public String getLabel() {
    return myLabel;
  }
}
