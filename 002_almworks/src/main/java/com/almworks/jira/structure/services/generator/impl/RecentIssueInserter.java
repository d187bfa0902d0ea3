package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilder;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.util.TimedUpdateChecker;
import com.almworks.jira.structure.util.StructureUtil;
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
 * Inserts the user's recently viewed issues, most recently viewed first.
 */
public class RecentIssueInserter extends JqlInserter {
  private static final Logger logger = LoggerFactory.getLogger(RecentIssueInserter.class);
  private static final Query RECENT_ISSUES_QUERY =
      JqlQueryBuilder.newBuilder()
          .where().addFunctionCondition("issue", Operator.IN, "issueHistory").endWhere()
          .orderBy().lastViewedDate(SortOrder.DESC).buildQuery();

  /**
   * The refresh interval can be overridden in milliseconds through a system property; it defaults
   * to one minute.
   */
  private final long myRecentItemsRefreshIntervalNs =
      TimeUnit.MILLISECONDS.toNanos(Long.getLong("structure.issue.inserter.refreshRecentInterval",
          TimeUnit.MINUTES.toMillis(1)));

  public RecentIssueInserter(StructurePluginHelper helper, JqlQueryParser queryParser) {
    super(helper, queryParser);
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder builder) {
    // A missing limit becomes 0, and negative values are clamped to 0.
    int limit = Math.max(0, StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "limit"), 0));
    try {
      GeneratorImplUtil.createJQLFragment(RECENT_ISSUES_QUERY, limit, context, builder, myHelper);
    } catch (SearchException e) {
      // A search failure leaves the fragment partly built or empty, but the timed checker is still
      // added so the insert is retried later.
      logger.error("Search error", e);
    }
    context.addUpdateChecker(new TimedUpdateChecker(myRecentItemsRefreshIntervalNs));
  }

}
