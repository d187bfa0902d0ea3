package com.almworks.structure.pages.util;

import com.almworks.structure.pages.ApplicationLinksHelper;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;

import org.jetbrains.annotations.NotNull;

/**
 * Names things of a Confluence integration for log and error messages.
 */
public class LoggingHelper {
  private final IntegrationSettingsManager mySettingsManager;
  private final ApplicationLinksHelper myLinksHelper;

  public LoggingHelper(IntegrationSettingsManager settingsManager, ApplicationLinksHelper linksHelper) {
    mySettingsManager = settingsManager;
    myLinksHelper = linksHelper;
  }

  /**
   * For example "space DEV in Confluence 'Wiki' (integration 1)"; the link's name is left out when the
   * integration or its link is gone.
   */
  @NotNull
  public String getSpaceDesc(int confluenceId, @NotNull String spaceKey) {
    return "space " + spaceKey + " in " + getConfluenceDesc(confluenceId);
  }

  @NotNull
  private String getConfluenceDesc(int confluenceId) {
    IntegrationSettings settings = mySettingsManager.getById(confluenceId);
    // Null when the integration is gone or its link cannot be found; the message then still names
    // the integration id.
    ReadOnlyApplicationLink link = settings == null ? null : myLinksHelper.getConfluence(settings.getApplicationId()).getOrNull();
    // The id is in both forms, e.g. "Confluence (integration 3)" when nothing else is known.
    return link == null ? "Confluence (integration " + confluenceId + ")"
      : "Confluence '" + link.getName() + "' (integration " + confluenceId + ")";
  }
}
