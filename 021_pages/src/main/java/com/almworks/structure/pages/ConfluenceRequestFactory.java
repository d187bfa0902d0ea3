package com.almworks.structure.pages;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;

import org.jetbrains.annotations.NotNull;

/**
 * Makes one request to Confluence through the request factory of an application link.
 */
public interface ConfluenceRequestFactory {
  /**
   * Throws when the link needs the user's credentials before any request can be made.
   */
  @NotNull
  ApplicationLinkRequest createRequest(@NotNull ApplicationLinkRequestFactory requestFactory) throws CredentialsRequiredException;
}
