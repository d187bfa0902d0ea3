/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.attachment.Attachment;

import java.util.List;

public interface AttachmentManager {
    Attachment getAttachment(Long id) throws DataAccessException, AttachmentNotFoundException;

    List<Attachment> getAttachments(Issue issue) throws DataAccessException;
    boolean attachmentsEnabled();

    /** Copies the issue's attachments to the issue of the new key: each source attachment's id gives its copy or why it was not copied. */
    java.util.Map<Long, io.atlassian.fugue.Either<AttachmentError, Attachment>> copyAttachments(Issue issue,
        com.atlassian.jira.user.ApplicationUser author, String newIssueKey);
}
