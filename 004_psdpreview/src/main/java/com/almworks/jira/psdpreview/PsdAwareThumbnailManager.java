/*
 * Wraps another thumbnail manager and intercepts single-thumbnail lookup. For attachments that
 * pass the PSD support check, the thumbnail comes from the PSD creator; for all others, it comes
 * from the wrapped manager. The single-argument and deferred getThumbnail variants resolve the
 * issue from the attachment and route through the two-argument method, so they get the PSD
 * handling too. Every other call, including listing an issue's thumbnails, thumbnailable checks,
 * streaming and deletion, goes to the wrapped manager unchanged.
 */
package com.almworks.jira.psdpreview;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailedImage;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.io.InputStreamConsumer;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nullable;

import org.ofbiz.core.entity.GenericEntityException;

/**
 * Creates thumbnails for supported PSD files and delegates everything else to the wrapped manager.
 */
public class PsdAwareThumbnailManager implements ThumbnailManager {

    private final ThumbnailManager delegate;
    private final PsdThumbnailCreatorImpl psdThumbnailCreator;

    public PsdAwareThumbnailManager(ThumbnailManager delegate, PsdThumbnailCreatorImpl psdThumbnailCreator) {
        this.delegate = delegate;
        this.psdThumbnailCreator = psdThumbnailCreator;
    }

    @Override
    public Collection<Thumbnail> getThumbnails(Issue issue, ApplicationUser user) throws Exception {
        return this.delegate.getThumbnails(issue, user);
    }

    /**
     * Resolves the issue from the attachment, but still answers through the wrapped manager, so a
     * PSD counts as thumbnailable only if the wrapped manager says so.
     */
    public boolean isThumbnailable(Attachment attachmentGV) throws GenericEntityException {
        return this.isThumbnailable(attachmentGV.getIssueObject(), attachmentGV);
    }

    @Override
    public boolean isThumbnailable(Issue issue, Attachment attachmentGV) throws GenericEntityException {
        return this.delegate.isThumbnailable(issue, attachmentGV);
    }

    @Nullable
    public Thumbnail getThumbnailDeferred(Issue issue, Attachment attachment) {
        return this.getThumbnail(issue, attachment);
    }

    @Override
    public boolean checkToolkit() {
        return delegate.checkToolkit();
    }

    @Nullable
    public Thumbnail getThumbnail(Attachment attachment) {
        return getThumbnail(attachment.getIssueObject(), attachment);
    }

    @Override
    public Thumbnail getThumbnail(Issue issue, Attachment attachment) {
        // The support check reads the file header on every call, before the creator either reads a
        // cached PNG or generates one.
        if (this.psdThumbnailCreator.isPsdFileAndSupported(attachment)) {
            return psdThumbnailCreator.createPsdThumbnailIfMissed(attachment);
        } else {
            return delegate.getThumbnail(issue, attachment);
        }
    }

    @Override
    @Nullable
    public ThumbnailedImage toThumbnailedImage(@Nullable Thumbnail thumbnail) {
        return delegate.toThumbnailedImage(thumbnail);
    }

    @Override
    public <T> T streamThumbnailContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        return delegate.streamThumbnailContent(attachment, consumer);
    }

    @Override
    public void deleteThumbnailForAttachment(@Nullable Issue issue, Attachment attachment) {
        this.delegate.deleteThumbnailForAttachment(issue, attachment);
    }

    @Override
    public void deleteThumbnailsForIssue(Issue issue) {
        this.delegate.deleteThumbnailsForIssue(issue);
    }
}
