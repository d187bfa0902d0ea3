/*
 * Inserts the issues the user viewed most recently into the forest, newest first, using one shared
 * JQL query. createFragment runs the query through GeneratorImplUtil with the requested limit and
 * project scope cache. It then registers a timed update checker so the fragment can be regenerated
 * after a configurable interval.
 */
package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorImplUtil;
import com.almworks.jira.structure.extension.generator.TimedUpdateChecker;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SortOrder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts the user's recently viewed issues, most recently viewed first (module {@code inserter-recent-issues}, the
 * module of a query's forest in recent mode; the 2.x {@code services.generator.impl.RecentIssueInserter} on the current
 * generator API).
 */
public class RecentIssueInserter extends JqlInserter {
  private static final Logger logger = LoggerFactory.getLogger(RecentIssueInserter.class);
  /**
   * Built once and shared by every call: the issues returned by the issueHistory JQL function,
   * ordered by last viewed date descending.
   */
  private static final Query RECENT_ISSUES_QUERY =
      JqlQueryBuilder.newBuilder()
          .where().addFunctionCondition("issue", Operator.IN, "issueHistory").endWhere()
          .orderBy().lastViewedDate(SortOrder.DESC).buildQuery();

  /**
   * The system property is given in milliseconds and defaults to one minute; for example, a value
   * of 30000 becomes 30,000,000,000 ns for TimedUpdateChecker.
   */
  private final long myRecentItemsRefreshIntervalNs =
      TimeUnit.MILLISECONDS.toNanos(Long.getLong("structure.issue.inserter.refreshRecentInterval",
          TimeUnit.MINUTES.toMillis(1)));
  private final ProjectScopeCache myScopeCache;

  public RecentIssueInserter(StructurePluginHelper helper, JqlQueryParser queryParser, SearchService searchService,
    ProjectScopeCache scopeCache)
  {
    super(helper, queryParser, searchService, scopeCache);
    myScopeCache = scopeCache;
  }

  /**
   * A SearchException is only logged, leaving the fragment as GeneratorImplUtil left it, and the
   * timed update checker is still added afterwards on both the success and the failure path.
   */
  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context, @NotNull ItemForestBuilder builder) {
    // A missing limit becomes 0, and negative values are clamped to 0 (0 is no limit).
    int limit = Math.max(0, StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, PARAM_LIMIT), 0));
    try {
      GeneratorImplUtil.createJQLFragment(RECENT_ISSUES_QUERY, limit, context, builder, myHelper, myScopeCache);
    } catch (SearchException e) {
      logger.error("Search error", e);
    }
    context.addUpdateChecker(new TimedUpdateChecker(myRecentItemsRefreshIntervalNs));
  }
}
