/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;

import java.io.File;

/** Where attachment files and their thumbnails lie: under the attachment path, by project and issue key. */
public final class AttachmentUtils {
    public static final String THUMBS_SUBDIR = "thumbs";

    private AttachmentUtils() {
    }

    public static File getAttachmentFile(Attachment attachment) throws DataAccessException {
        return new File(getAttachmentDirectory(attachment.getIssueObject()), String.valueOf(attachment.getId()));
    }

    public static File getThumbnailFile(Attachment attachment) {
        return new File(new File(getAttachmentDirectory(attachment.getIssueObject()), THUMBS_SUBDIR), "_thumb_" + attachment.getId() + ".png");
    }

    public static File getAttachmentDirectory(Issue issue) {
        String root = ComponentAccessor.getComponent(AttachmentPathManager.class).getAttachmentPath();
        return new File(new File(root, issue.getProjectObject().getKey()), issue.getKey());
    }
}
