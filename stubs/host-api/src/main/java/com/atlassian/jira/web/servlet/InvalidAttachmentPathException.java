/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.servlet;

public class InvalidAttachmentPathException extends RuntimeException {
    public InvalidAttachmentPathException() {
        super("Invalid attachment path");
    }
}
