/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.bean;

import com.atlassian.jira.issue.Issue;

import java.util.List;

/** The issues chosen for a bulk change, kept in the user's session while the bulk change wizard runs. */
public abstract class BulkEditBean {
    public abstract List<Issue> getSelectedIssues();
    public abstract void initSelectedIssues(List<Issue> issues);
    public abstract List<Issue> getIssuesInUse();
    public abstract void setIssuesInUse(List<Issue> issues);
    public abstract String getRedirectUrl();

    /** The bulk-edit actions chosen, by field id. */
    public java.util.Map<String, ?> getActions() {
    return null;
    }
}
