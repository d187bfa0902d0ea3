package com.almworks.structure.confluence.helper.rest.data;

/**
 * A tracker asks to be told of the wiki's changes: baseUrl is its own address (the wiki finds its
 * application link by it), callbackUrl where notifications go, appLinkId the tracker's id of its
 * link to this wiki, timeToLive in milliseconds (null: the default).
 */
public class RestSubscriptionRequest {
  public String baseUrl;
  public String callbackUrl;
  public String appLinkId;
  /**
   * Boxed, so an absent value stays null and the default applies.
   */
  public Long timeToLive;
}
