package com.almworks.structure.confluence.helper.rest.data;

/**
 * Changes sent to a subscribed tracker; a null array means nothing of that kind changed.
 */
public class RestNotification {
  public String senderAppLinkId;
  public String receiverAppLinkId;
  /**
   * Only the arrays themselves can be null; a long[] cannot hold a null id.
   */
  public long[] pagesChanged;
  public long[] pagesVisibilityChanged;
  public String[] spacesChanged;
  public String[] spacesVisibilityChanged;
  public String[] usersChanged;
  /**
   * Both flags default to false when they are absent from the JSON.
   */
  public boolean isAllVisibilitiesChanged;
  public boolean isAllSpacesChanged;
}
