package com.almworks.jira.psdpreview.viewissue;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.attachment.Attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the attachments of the issue view by the configured key (file name or date) and
 * direction; by file name, ascending, unless set otherwise.
 */
public class AttachmentBlockContextHelper {

  public static final String SORT_BY_KEY = "com.almworks.jira.psd-preview.attachment.sortby";
  public static final String ORDER_KEY = "com.almworks.jira.psd-preview.attachment.order";

  public static final String SORT_BY_FILE_NAME = "fileName";
  public static final String SORT_BY_DATE = "dateTime";
  public static final String ORDER_DESC = "desc";

  private final ApplicationProperties applicationProperties;

  public AttachmentBlockContextHelper(ApplicationProperties applicationProperties) {
    this.applicationProperties = applicationProperties;
  }

  public String getAttachmentSortBy() {
    // Any other stored value, null included, falls back to sorting by file name.
    return SORT_BY_DATE.equals(applicationProperties.getString(SORT_BY_KEY)) ? SORT_BY_DATE : SORT_BY_FILE_NAME;
  }

  public String getAttachmentOrder() {
    // Anything but "desc", null included, means ascending.
    return ORDER_DESC.equals(applicationProperties.getString(ORDER_KEY)) ? ORDER_DESC : "asc";
  }

  public List<Attachment> sort(List<Attachment> attachments) {
    // Attachments without a creation date sort first; names compare ignoring case.
    Comparator<Attachment> comparator = SORT_BY_DATE.equals(getAttachmentSortBy())
        ? Comparator.comparing(Attachment::getCreated, Comparator.nullsFirst(Comparator.naturalOrder()))
        : Comparator.comparing(Attachment::getFilename, String.CASE_INSENSITIVE_ORDER);
    List<Attachment> sorted = new ArrayList<Attachment>(attachments);
    // The id breaks ties so equal keys keep a fixed order; reversing the whole list also reverses
    // this tie-break and puts undated attachments last.
    Collections.sort(sorted, comparator.thenComparing(Attachment::getId));
    if (ORDER_DESC.equals(getAttachmentOrder())) {
      Collections.reverse(sorted);
    }
    return sorted;
  }
}
