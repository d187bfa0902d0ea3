/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc;

public class ServiceResultImpl implements ServiceResult {
    private final com.atlassian.jira.util.ErrorCollection myErrors;
    private final com.atlassian.jira.util.WarningCollection myWarnings;
    public ServiceResultImpl() { this(new com.atlassian.jira.util.SimpleErrorCollection()); }
    public ServiceResultImpl(com.atlassian.jira.util.ErrorCollection errors) { this(errors, new com.atlassian.jira.util.SimpleWarningCollection()); }
    public ServiceResultImpl(com.atlassian.jira.util.ErrorCollection errors, com.atlassian.jira.util.WarningCollection warnings) { myErrors = errors; myWarnings = warnings; }
    public com.atlassian.jira.util.WarningCollection getWarningCollection() { return myWarnings; }
    public boolean isValid() { return !myErrors.hasAnyErrors(); }
    public com.atlassian.jira.util.ErrorCollection getErrorCollection() { return myErrors; }
}
