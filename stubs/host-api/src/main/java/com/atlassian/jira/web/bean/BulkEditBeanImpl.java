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

    private List<Issue> myIssuesFromSearchRequest = new ArrayList<>();
    private int myCurrentStep;

    public BulkEditBeanImpl(IssueManager issueManager) { myIssueManager = issueManager; }
    /** The request's parameters: each "bulkedit_ID" selects the issue of that id (ids of no issue are left out). */
    public void setParams(java.util.Map<String, ?> params) {
        mySelectedIssues.clear();
        for (String key : params.keySet()) {
            if (!key.startsWith("bulkedit_")) continue;
            try {
                Issue issue = myIssueManager.getIssueObject(Long.valueOf(key.substring("bulkedit_".length())));
                if (issue != null) mySelectedIssues.add(issue);
            } catch (NumberFormatException ignored) {
                // not an issue id
            }
        }
    }
    public List<Issue> getIssuesFromSearchRequest() { return myIssuesFromSearchRequest; }
    public void setIssuesFromSearchRequest(List<Issue> issues) { myIssuesFromSearchRequest = issues == null ? new ArrayList<>() : new ArrayList<>(issues); }
    public int getCurrentStep() { return myCurrentStep; }
    public void setCurrentStep(int step) { myCurrentStep = step; }
    public List<Issue> getSelectedIssues() { return mySelectedIssues; }
    public void initSelectedIssues(List<Issue> issues) { mySelectedIssues.clear(); if (issues != null) mySelectedIssues.addAll(issues); }
    public List<Issue> getIssuesInUse() { return myIssuesInUse; }
    public void setIssuesInUse(List<Issue> issues) { myIssuesInUse = issues == null ? new ArrayList<>() : new ArrayList<>(issues); }
    public String getRedirectUrl() { return myRedirectUrl; }
    public void setRedirectUrl(String redirectUrl) { myRedirectUrl = redirectUrl; }
}
