/*
 * Callback interface that receives the numeric id of a changed issue.
 */
package com.almworks.jira.structure.services;

public interface IssueSublistener {
  void onIssueChanged(long issueId);
}
