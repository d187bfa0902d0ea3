/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

public class SearchException extends RuntimeException {
    public SearchException() {}
    public SearchException(String message) { super(message); }
    public SearchException(String message, Throwable cause) { super(message, cause); }
    public SearchException(Throwable cause) { super(cause); }
}
