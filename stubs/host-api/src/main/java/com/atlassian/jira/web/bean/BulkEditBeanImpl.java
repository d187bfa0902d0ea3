/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.ArrayList;
import java.util.List;

public class BulkEditBeanImpl extends BulkEditBean {
    private final IssueManager myIssueManager;
    private final List<Issue> mySelectedIssues = new ArrayList<>();
    private List<Issue> myIssuesInUse = new ArrayList<>();
    private String myRedirectUrl;

    public BulkEditBeanImpl(IssueManager issueManager) { myIssueManager = issueManager; }
    public List<Issue> getSelectedIssues() { return mySelectedIssues; }
    public void initSelectedIssues(List<Issue> issues) { mySelectedIssues.clear(); if (issues != null) mySelectedIssues.addAll(issues); }
    public List<Issue> getIssuesInUse() { return myIssuesInUse; }
    public void setIssuesInUse(List<Issue> issues) { myIssuesInUse = issues == null ? new ArrayList<>() : new ArrayList<>(issues); }
    public String getRedirectUrl() { return myRedirectUrl; }
    public void setRedirectUrl(String redirectUrl) { myRedirectUrl = redirectUrl; }
}
