/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc;

public class ServiceResultImpl implements ServiceResult {
    private final com.atlassian.jira.util.ErrorCollection myErrors;
    public ServiceResultImpl(com.atlassian.jira.util.ErrorCollection errors) { myErrors = errors; }
    public boolean isValid() { return !myErrors.hasAnyErrors(); }
    public com.atlassian.jira.util.ErrorCollection getErrorCollection() { return myErrors; }
}
