package com.almworks.jira.psdpreview.viewissue;

import com.almworks.jira.psdpreview.LicenseManager;
import com.almworks.jira.psdpreview.PsdAwareThumbnailManager;
import com.almworks.jira.psdpreview.PsdThumbnailCreatorImpl;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentItem;
import com.atlassian.jira.issue.attachment.AttachmentsCategoriser;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.util.FileIconUtil;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context of the attachment block on the issue view: every attachment of the issue, supported PSD
 * files flagged and, while the licence is valid, shown with a PSD thumbnail. Subclasses choose the
 * attachments through {@link #getAttachmentsCategoriser}.
 */
public class AttachmentBlockContextProvider implements ContextProvider {

  private final AttachmentManager attachmentManager;
  private final JiraAuthenticationContext authenticationContext;
  private final UserManager userManager;
  private final FileIconUtil fileIconUtil;
  private final DateTimeFormatter dateTimeFormatter;
  private final AttachmentBlockContextHelper helper;
  private final PsdThumbnailCreatorImpl psdThumbnailCreator;
  private final LicenseManager licenseManager;
  private final PermissionManager permissionManager;
  private final PsdAwareThumbnailManager thumbnailManager;

  public AttachmentBlockContextProvider(
      AttachmentManager attachmentManager, JiraAuthenticationContext authenticationContext,
      ThumbnailManager thumbnailManager, UserManager userManager, FileIconUtil fileIconUtil,
      DateTimeFormatter dateTimeFormatter, AttachmentBlockContextHelper attachmentBlockContextHelper,
      PsdThumbnailCreatorImpl psdThumbnailCreator, LicenseManager licenseManager,
      PermissionManager permissionManager) {
    this.attachmentManager = attachmentManager;
    this.authenticationContext = authenticationContext;
    this.userManager = userManager;
    this.fileIconUtil = fileIconUtil;
    this.dateTimeFormatter = dateTimeFormatter;
    this.helper = attachmentBlockContextHelper;
    this.psdThumbnailCreator = psdThumbnailCreator;
    this.licenseManager = licenseManager;
    this.permissionManager = permissionManager;
    // Wraps the host's thumbnail manager so PSD files get thumbnails from the PSD creator.
    this.thumbnailManager = new PsdAwareThumbnailManager(thumbnailManager, psdThumbnailCreator);
  }

  @Override
  public void init(Map<String, String> params) {
  }

  @Override
  public Map<String, Object> getContextMap(Map<String, Object> context) {
    // A copy of the incoming context, so the template keeps every entry not overwritten here.
    Map<String, Object> params = new HashMap<String, Object>(context);
    Issue issue = (Issue) context.get("issue");
    ApplicationUser user = authenticationContext.getLoggedInUser();
    Map<Long, Boolean> psdFlags = new HashMap<Long, Boolean>();
    // Stays empty without an issue or without browse permission, and psdFlags then stays empty
    // too.
    List<AttachmentItem> items = Collections.emptyList();
    AttachmentsCategoriser categoriser = null;
    if (issue != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
      // The list is sorted before the categoriser sees it.
      categoriser = getAttachmentsCategoriser(psdFlags, helper.sort(attachmentManager.getAttachments(issue)));
      // items() pulls the attachments, which fills psdFlags
      items = categoriser.items();
    }
    params.put("issue", issue);
    params.put("attachmentItems", items);
    // Without a categoriser, image and file lists are the same empty list.
    params.put("imageAttachments", categoriser == null ? items : categoriser.itemsThatHaveThumbs());
    params.put("fileAttachments", categoriser == null ? items : categoriser.itemsThatDoNotHaveThumbs());
    params.put("hasAttachments", !items.isEmpty());
    params.put("psdFlags", psdFlags);
    // The licence is asked on every render, so an expiry shows on the next page view.
    params.put("licenseExpired", licenseManager.isLicenseExpired());
    params.put("attachmentSortBy", helper.getAttachmentSortBy());
    params.put("attachmentOrder", helper.getAttachmentOrder());
    params.put("dateTimeFormatter", dateTimeFormatter.forLoggedInUser());
    params.put("userManager", userManager);
    params.put("fileIconUtil", fileIconUtil);
    return params;
  }

  /**
   * All the given attachments; supported PSD files are flagged, and marked thumbnailable while
   * the licence is valid, as the categoriser pulls them.
   */
  protected AttachmentsCategoriser getAttachmentsCategoriser(final Map<Long, Boolean> psdFlags,
      final List<Attachment> attachments) {
    return new AttachmentsCategoriser(thumbnailManager, new AttachmentsCategoriser.Source() {
      @Override
      public List<Attachment> getAttachments() {
        for (Attachment attachment : attachments) {
          // Only supported PSD files are flagged; a file merely named .psd is not.
          if (psdThumbnailCreator.isPsdFileAndSupported(attachment)) {
            psdFlags.put(attachment.getId(), Boolean.TRUE);
            // The licence is checked on each pull; once expired, PSD files stay flagged but are no
            // longer marked thumbnailable.
            if (!licenseManager.isLicenseExpired()) {
              // Sets the flag on the attachment's generic value, so the thumbnail manager counts
              // the PSD as thumbnailable.
              attachment.getGenericValue().set("thumbnailable", 1);
            }
          }
        }
        return attachments;
      }
    });
  }
}
