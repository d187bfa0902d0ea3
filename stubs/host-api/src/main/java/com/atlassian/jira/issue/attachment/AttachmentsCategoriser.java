/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.attachment;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;

import java.util.ArrayList;
import java.util.List;

/** Sorts attachments into those shown with a thumbnail and the others. */
public class AttachmentsCategoriser {
    public interface Source {
        List<Attachment> getAttachments();
    }

    private final ThumbnailManager thumbnailManager;
    private final Source source;
    private List<AttachmentItem> items;

    public AttachmentsCategoriser(ThumbnailManager thumbnailManager, Source source) {
        this.thumbnailManager = thumbnailManager;
        this.source = source;
    }

    public List<AttachmentItem> items() {
        if (items == null) {
            items = new ArrayList<>();
            for (Attachment attachment : source.getAttachments()) {
                Thumbnail thumbnail = null;
                try {
                    if (thumbnailManager.isThumbnailable(attachment.getIssueObject(), attachment)) {
                        thumbnail = thumbnailManager.getThumbnail(attachment.getIssueObject(), attachment);
                    }
                } catch (Exception e) {
                    thumbnail = null;
                }
                items.add(new AttachmentItem(attachment, thumbnail));
            }
        }
        return items;
    }

    public List<AttachmentItem> itemsThatHaveThumbs() {
        List<AttachmentItem> result = new ArrayList<>();
        for (AttachmentItem item : items()) {
            if (item.isThumbnailAvailable()) {
                result.add(item);
            }
        }
        return result;
    }

    public List<AttachmentItem> itemsThatDoNotHaveThumbs() {
        List<AttachmentItem> result = new ArrayList<>(items());
        result.removeAll(itemsThatHaveThumbs());
        return result;
    }
}
