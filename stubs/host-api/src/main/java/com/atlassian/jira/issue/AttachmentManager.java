/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.attachment.Attachment;

import java.util.List;

public interface AttachmentManager {
    Attachment getAttachment(Long id) throws DataAccessException, AttachmentNotFoundException;

    List<Attachment> getAttachments(Issue issue) throws DataAccessException;
    default boolean attachmentsEnabled() { throw new UnsupportedOperationException(); }
}
