/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.exception;

public class GetException extends Exception {
    public GetException(String message) {
        super(message);
    }

    public GetException(Throwable cause) {
        super(cause);
    }
}
