/*
 * Supplies the attachment block with PSD attachments only, by overriding the base provider's
 * categoriser hook. The categoriser's source filters the given attachments to PSD files that the
 * thumbnail creator supports, and records each one's id in psdFlags. While the license is not
 * expired, those attachments are returned and marked thumbnailable; once it has expired, the list
 * comes back empty, but the flags are still set. Thumbnails go through a PsdAwareThumbnailManager
 * built from the platform manager and the PSD thumbnail creator.
 */
package com.almworks.jira.psdpreview.viewissue;

import com.almworks.jira.psdpreview.LicenseManager;
import com.almworks.jira.psdpreview.PsdAwareThumbnailManager;
import com.almworks.jira.psdpreview.PsdThumbnailCreatorImpl;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentsCategoriser;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.util.FileIconUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OnlyPsdAttachmentBlockContextProvider extends AttachmentBlockContextProvider {

  private final PsdThumbnailCreatorImpl psdThumbnailCreator;
  private final LicenseManager licenseManager;
  private final PsdAwareThumbnailManager thumbnailManager;

  public OnlyPsdAttachmentBlockContextProvider(
      AttachmentManager attachmentManager, JiraAuthenticationContext authenticationContext,
      ThumbnailManager thumbnailManager, UserManager userManager, FileIconUtil fileIconUtil,
      DateTimeFormatter dateTimeFormatter, AttachmentBlockContextHelper attachmentBlockContextHelper,
      PsdThumbnailCreatorImpl psdThumbnailCreator, LicenseManager licenseManager,
      PermissionManager permissionManager) {
    super(attachmentManager, authenticationContext, thumbnailManager, userManager, fileIconUtil, dateTimeFormatter,
        attachmentBlockContextHelper, psdThumbnailCreator, licenseManager, permissionManager);
    this.psdThumbnailCreator = psdThumbnailCreator;
    // This wrapped manager, not the raw injected one, is the one handed to every categoriser this
    // class creates.
    this.thumbnailManager = new PsdAwareThumbnailManager(thumbnailManager, psdThumbnailCreator);
    this.licenseManager = licenseManager;
  }

  @Override
  protected AttachmentsCategoriser getAttachmentsCategoriser(final Map<Long, Boolean> psdFlags,
      final List<Attachment> attachments) {
    return new AttachmentsCategoriser(this.thumbnailManager, new AttachmentsCategoriser.Source() {
      @Override
      public List<Attachment> getAttachments() {
        // psdFlags is filled only when this source's getAttachments runs, not when the categoriser
        // is constructed.
        List<Attachment> psdAttachments = new ArrayList<Attachment>();
        for (Attachment attachment : attachments) {
          PsdThumbnailCreatorImpl thumbnailCreator = psdThumbnailCreator;
          if (thumbnailCreator.isPsdFileAndSupported(attachment)) {
            // The flag is recorded even when the license has expired; only adding the attachment
            // to the list depends on the license.
            psdFlags.put(attachment.getId(), Boolean.TRUE);
            if (!licenseManager.isLicenseExpired()) {
              psdAttachments.add(attachment);
              // mark the attachment as thumbnailable so it is shown with a preview
              attachment.getGenericValue().set("thumbnailable", 1);
            }
          }
        }
        return psdAttachments;
      }
    });
  }

  /**
   * Categoriser with the same thumbnail manager, whose source always yields an empty list.
   */
  private AttachmentsCategoriser emptyCategoriser() {
    return new AttachmentsCategoriser(thumbnailManager, new AttachmentsCategoriser.Source() {
      @Override
      public List<Attachment> getAttachments() {
        return Collections.emptyList();
      }
    });
  }

}
