/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.attachment;

import com.atlassian.core.util.thumbnail.Thumbnail;

public class AttachmentItem {
    private final Attachment attachment;
    private final Thumbnail thumbnail;

    public AttachmentItem(Attachment attachment, Thumbnail thumbnail) {
        this.attachment = attachment;
        this.thumbnail = thumbnail;
    }

    public Attachment attachment() {
        return attachment;
    }

    public Thumbnail thumbnail() {
        return thumbnail;
    }

    public boolean isThumbnailAvailable() {
        return thumbnail != null;
    }
}
