package com.almworks.structure.pages;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.fugue.Option;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the application links to Confluence that the integrations go through.
 */
public class ApplicationLinksHelper {
  private static final Logger logger = LoggerFactory.getLogger(ApplicationLinksHelper.class);

  private final ReadOnlyApplicationLinkService myLinkService;

  public ApplicationLinksHelper(ReadOnlyApplicationLinkService linkService) {
    myLinkService = linkService;
  }

  /**
   * The link with this id, if there is one and it leads to Confluence.
   */
  @NotNull
  public Option<ReadOnlyApplicationLink> getConfluence(@NotNull String applicationId) {
    ReadOnlyApplicationLink link;
    try {
      link = myLinkService.getApplicationLink(new ApplicationId(applicationId));
    } catch (RuntimeException e) {
      logger.warn("Cannot get application link " + applicationId, e);
      return Option.none();
    }
    // A link of another application type counts as absent.
    return link != null && link.getType() instanceof ConfluenceApplicationType ? Option.some(link) : Option.none();
  }
}
