package com.almworks.structure.pages;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inserts the Confluence pages the user has recently viewed, the latest first, at most {@code limit} of them; the
 * query text ({@code cql}) is not used, as with the recent issues.
 */
public class RecentPagesInserter extends ConfluencePagesInserter {
  public RecentPagesInserter(PageManager pageManager, IntegrationSettingsManager settingsManager, StructurePluginHelper helper) {
    super(pageManager, settingsManager, helper);
  }

  @NotNull
  @Override
  protected LongList findPages(int confluenceId, @NotNull Map<String, Object> parameters, int limit) throws ConfluenceConnectionException {
    // The parameters are not read, so no query is needed. The limit is already checked by the
    // caller, so 0 or below never gets here.
    return myPageManager.getRecentlyViewedPages(confluenceId, limit);
  }

  @Nullable
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    // No check is made and no error is added, so the form is always accepted. A missing limit or
    // id becomes null and takes the default at generation.
    return mapOf(PARAM_LIMIT, StructureUtil.getSingleParameterInteger(form, PARAM_LIMIT),
      PARAM_CONFLUENCE_ID, StructureUtil.getSingleParameterInteger(form, PARAM_CONFLUENCE_ID));
  }
}
