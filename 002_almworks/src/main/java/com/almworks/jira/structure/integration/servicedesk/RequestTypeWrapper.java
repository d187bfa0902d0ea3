/*
 * Pairs a request type with a lookup key built once at construction from its portal key and its
 * own key. The key is what the request type index maps from.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequestTypeWrapper {
  private final String myKey;
  private final RequestType myType;

  public RequestTypeWrapper(@Nullable Portal portal, @NotNull RequestType type) {
    myType = type;
    myKey = makeKey(portal, type);
  }

  public String getKey() {
    return myKey;
  }

  public RequestType getType() {
    return myType;
  }

  /**
   * The key joins the portal key and request type key with a slash, for example portal "HELP" and
   * type "bug" give "HELP/bug"; with no portal key the part before the slash is left blank.
   */
  private static String makeKey(@Nullable Portal portal, @Nullable RequestType type) {
    return ServiceDeskUtils.unsafeReadPortalKey(portal).orElse("") + '/' + ServiceDeskUtils.unsafeReadRequestTypeKey(type);
  }
}
