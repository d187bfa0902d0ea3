package com.almworks.structure.pages;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts the Confluence pages that a CQL query finds (parameter {@code cql}), as the user sees them, at most
 * {@code limit} of them, in Confluence's order. The pages come from the integration {@code confluenceId}, by default
 * the first one. The query is asked again once the refresh interval has passed.
 */
public class ConfluencePagesInserter extends AbstractGenerator.Inserter {
  private static final Logger logger = LoggerFactory.getLogger(ConfluencePagesInserter.class);
  static final String PARAM_CQL = "cql";
  static final String PARAM_LIMIT = "limit";
  static final String PARAM_CONFLUENCE_ID = "confluenceId";
  static final int DEFAULT_LIMIT = 1000;

  /**
   * The refresh interval can be overridden in milliseconds through a system property; it defaults to one minute.
   */
  private final long myRefreshIntervalNs = TimeUnit.MILLISECONDS.toNanos(
    Long.getLong("structure.pages.inserter.refreshInterval", TimeUnit.MINUTES.toMillis(1)));

  protected final PageManager myPageManager;
  protected final IntegrationSettingsManager mySettingsManager;
  protected final StructurePluginHelper myHelper;

  public ConfluencePagesInserter(PageManager pageManager, IntegrationSettingsManager settingsManager, StructurePluginHelper helper) {
    myPageManager = pageManager;
    mySettingsManager = settingsManager;
    myHelper = helper;
  }

  @Override
  public boolean isAvailable() {
    // The inserter is offered only while at least one integration is configured.
    return !Iterables.isEmpty(mySettingsManager.getAll());
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context, @NotNull ItemForestBuilder builder) {
    IntegrationSettings settings = getIntegration(parameters);
    // A missing limit takes DEFAULT_LIMIT (1000). A negative one becomes 0, and with 0 Confluence
    // is not asked at all. For example, a limit of -5 gives 0 and no rows.
    int limit = Math.max(0, StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, PARAM_LIMIT), DEFAULT_LIMIT));
    if (settings != null && limit > 0) {
      try {
        LongList pages = findPages(settings.getId(), parameters, limit);
        for (LongIterator it : pages) {
          // Each row's identity is built from both the integration id and the page id, so equal
          // page ids from two integrations give different items.
          builder.nextRow(ConfluencePageId.itemIdentity(settings.getId(), it.value()));
        }
      } catch (ConfluenceConnectionException e) {
        // nothing is inserted; the pages are asked for again at the next refresh
        logger.warn(this + ": " + e.getMessage());
      }
    }
    long created = System.nanoTime();
    // The checker is added even when nothing was inserted (no integration, a zero limit or a
    // failed request), so the fragment is always rebuilt after the interval. nanoTime differences
    // are not affected by changes to the wall clock. With the default, a fragment made at t goes
    // stale after t + 60 s.
    context.addUpdateChecker(() -> System.nanoTime() - created > myRefreshIntervalNs);
  }

  /**
   * A blank query finds nothing.
   */
  @NotNull
  protected LongList findPages(int confluenceId, @NotNull Map<String, Object> parameters, int limit) throws ConfluenceConnectionException {
    String cql = StructureUtil.getSingleParameter(parameters, PARAM_CQL);
    return StringUtils.isBlank(cql) ? LongList.EMPTY : myPageManager.findPages(confluenceId, cql, limit);
  }

  @Nullable
  private IntegrationSettings getIntegration(@NotNull Map<String, Object> parameters) {
    Integer id = StructureUtil.getSingleParameterInteger(parameters, PARAM_CONFLUENCE_ID);
    // An explicit id that matches no integration gives null, so nothing is inserted; it does not
    // fall back to the first integration.
    return id != null ? mySettingsManager.getById(id) : Iterables.getFirst(mySettingsManager.getAll(), null);
  }

  @Nullable
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    String cql = StructureUtil.getSingleParameter(form, PARAM_CQL);
    if (StringUtils.isBlank(cql)) {
      errors.addError(PARAM_CQL, myHelper.getI18n().getText("s.ext.gen.inserter.cql.error.blank"));
      return null;
    }
    // The stored query is trimmed. The limit and id may be null; generation then uses the default
    // limit and the first integration.
    return mapOf(PARAM_CQL, cql.trim(), PARAM_LIMIT, StructureUtil.getSingleParameterInteger(form, PARAM_LIMIT),
      PARAM_CONFLUENCE_ID, StructureUtil.getSingleParameterInteger(form, PARAM_CONFLUENCE_ID));
  }
}
