/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.thumbnail;

import com.atlassian.core.util.thumbnail.Thumbnail;

/** The thumbnail of an attachment whose image could not be read. */
public class BrokenThumbnail extends Thumbnail {
    public static final String FILENAME = "broken_thumbnail.png";

    public BrokenThumbnail(long attachmentId) {
        super(48, 48, FILENAME, attachmentId, MimeType.PNG);
    }
}
