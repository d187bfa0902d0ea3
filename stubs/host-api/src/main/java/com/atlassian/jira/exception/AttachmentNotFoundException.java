/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.exception;

public class AttachmentNotFoundException extends DataAccessException {
    public AttachmentNotFoundException(Object attachmentId) {
        super("Could not find attachment with id: " + attachmentId);
    }
}
