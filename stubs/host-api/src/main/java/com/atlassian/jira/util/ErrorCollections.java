/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public final class ErrorCollections {
    private ErrorCollections() {
    }

    public static ErrorCollection empty() {
        return new SimpleErrorCollection();
    }

    public static ErrorCollection create(String errorMessage, ErrorCollection.Reason reason) {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addErrorMessage(errorMessage);
        errors.addReason(reason);
        return errors;
    }
}
