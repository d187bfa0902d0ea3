/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.util;

public class AttachmentException extends Exception {
    public AttachmentException(String message) {
        super(message);
    }
}
