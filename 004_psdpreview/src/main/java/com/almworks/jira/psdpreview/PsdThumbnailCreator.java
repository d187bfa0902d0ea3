/*
 * Checks whether an attachment is a PSD file that can be rendered, and produces its thumbnail,
 * creating it when absent.
 */
package com.almworks.jira.psdpreview;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.issue.attachment.Attachment;

public interface PsdThumbnailCreator {

    Thumbnail createPsdThumbnailIfMissed(Attachment attachment);

    boolean isPsdFileAndSupported(Attachment attachment);

}
