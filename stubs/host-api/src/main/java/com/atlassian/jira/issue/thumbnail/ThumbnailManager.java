/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.thumbnail;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.io.InputStreamConsumer;
import org.ofbiz.core.entity.GenericEntityException;

import java.io.IOException;
import java.util.Collection;
import javax.annotation.Nullable;

public interface ThumbnailManager {
    Collection<Thumbnail> getThumbnails(Issue issue, ApplicationUser user) throws Exception;

    boolean isThumbnailable(Issue issue, Attachment attachment) throws GenericEntityException;

    boolean checkToolkit();

    Thumbnail getThumbnail(Issue issue, Attachment attachment);

    @Nullable
    ThumbnailedImage toThumbnailedImage(@Nullable Thumbnail thumbnail);

    <T> T streamThumbnailContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException;

    void deleteThumbnailForAttachment(@Nullable Issue issue, Attachment attachment);

    void deleteThumbnailsForIssue(Issue issue);
}
