/*
 * Works out which issues pass the parent filter and which pass the child filter, then uses those
 * sets to prune link maps and answer membership checks. prepare must run before validate or the
 * isValid methods, which assert it. The candidate set is the existing ids plus every key of the
 * collector's source and target maps. Each side's query comes from a saved filter, from JQL, or
 * from the configuration scope query alone. Matches are kept as sorted unique arrays, so each
 * lookup is a binary search.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseErrorMessages;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;

/**
 * Filters links by filter queries
 */
class IssueValidator {
  private final StructurePluginHelper myHelper;
  private final JqlQueryParser myJqlParser;
  private final SearchRequestService mySearchService;

  private boolean myPrepared = false;

  /**
   * When the parent and child queries are equal, these two fields hold the same array instance.
   */
  private LongArray myValidChildrenSorted;
  private LongArray myValidParentsSorted;

  public IssueValidator(StructurePluginHelper helper, JqlQueryParser jqlParser, SearchRequestService searchService) {
    myHelper = helper;
    myJqlParser = jqlParser;
    mySearchService = searchService;
  }

  public void prepare(LinksSyncParams params, LinkCollector lc, LongList existing) throws StructureException {
    // addSorted keeps the candidate list ordered, which depends on existing already being sorted
    // and unique.
    assert existing.isUniqueSorted();
    LongArray issues = new LongArray(existing); // relatively small, does not matter
    for (Long issue : lc.getSourceMap().keySet())
      issues.addSorted(issue);
    for (Long issue : lc.getTargetMap().keySet())
      issues.addSorted(issue);

    Query parentQuery = getQuery(params, false);
    Query childQuery = getQuery(params, true);
    // Equal queries are searched only once, and the result is shared by both sides.
    if (Util.equals(parentQuery, childQuery))
      myValidParentsSorted = myValidChildrenSorted = matchIssues(parentQuery, issues);
    else {
      myValidParentsSorted = matchIssues(parentQuery, issues);
      myValidChildrenSorted = matchIssues(childQuery, issues);
    }

    myPrepared = true;
  }

  /**
   * The candidate list is searched as the current user. A SearchException is wrapped as
   * SEARCH_ERROR. The matches are sorted and made unique because binarySearch relies on that
   * order.
   */
  private LongArray matchIssues(Query query, LongList issues) throws StructureException {
    LongArray checked = new LongArray();
    try {
      myHelper.matchIssuesSorted(issues, myHelper.getUser(), query, true, false, checked);
    } catch (SearchException e) {
      throw new StructureException(StructureError.SEARCH_ERROR, null, null, null, e);
    }
    checked.sortUnique();
    return checked;
  }

  /**
   * A positive filter id takes precedence over JQL. With neither, the configuration scope query is
   * used on its own; otherwise the scope clause is added to the chosen query's where clause.
   */
  private Query getQuery(LinksSyncParams params, boolean subIssueFilter) throws StructureException {
    long filterId = subIssueFilter ? params.getChildFilterId() : params.getParentFilterId();
    String jql = subIssueFilter ? params.getChildJql() : params.getParentJql();
    Query query = null;
    if (filterId > 0) {
      query = getFilterQuery(filterId, subIssueFilter);
    } else if (jql != null) {
      query = parseJqlQuery(jql, subIssueFilter);
    }
    if (query == null) {
      return myHelper.getConfigurationScopeQuery();
    }
    JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder(query);
    myHelper.getConfiguration().addConfigurationScopeClause(queryBuilder.where());
    return queryBuilder.buildQuery();
  }

  private Query getFilterQuery(long filterId, boolean subIssueFilter) throws StructureException {
    JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getUser());
    SearchRequest filter = mySearchService.getFilter(context, filterId);
    ErrorCollection ec = context.getErrorCollection();
    // Errors gathered in the service context are checked before the null check, so a filter that
    // fails to load is reported with its own errors rather than as a missing filter.
    if (ec.hasAnyErrors())
      throw LinkSyncFilterException.savedFilterErrors(ec, filterId, subIssueFilter);
    if (filter == null)
      throw LinkSyncFilterException.noSavedFilter(filterId, subIssueFilter);
    return filter.getQuery();
  }

  private Query parseJqlQuery(String jql, boolean subIssueFilter) throws StructureException {
    try {
      return myJqlParser.parseQuery(jql);
    } catch (JqlParseException e) {
      // The parser may give no message, in which case the generic parse error is reported instead.
      JqlParseErrorMessage jpem = Util.nnv(e.getParseErrorMessage(), JqlParseErrorMessages.genericParseError());
      throw LinkSyncFilterException.jqlError(jpem, subIssueFilter);
    }
  }

  /**
   * @return true if some links were actually filtered
   */
  public boolean validate(LinksSyncParams params, LinkCollector lc) {
    assert myPrepared;
    final boolean inward = params.isChildDirectionInward();
    La<LinkBean,LinkBean> filter = new La<LinkBean,LinkBean>() {
      public LinkBean la(LinkBean argument) {
        if (argument != null) {
          // With inward direction the link's source is the child. For example, link 5->9 gives
          // parent 9 and child 5. Outward, the same link gives parent 5 and child 9.
          long parent = inward ? argument.getDestination() : argument.getSource();
          long child = inward ? argument.getSource() : argument.getDestination();
          // A link is kept only when both ends are positive and each end is in its matching set.
          // Any other link, including a null one, maps to null.
          if (parent > 0 && child > 0 && myValidParentsSorted.binarySearch(parent) >= 0 && myValidChildrenSorted.binarySearch(child) >= 0)
            return argument;
        }
        return null;
      }
    };
    return LinksSynchronizer.filterLinkMaps(lc.getSourceMap(), lc.getTargetMap(), filter);
  }

  /**
   * Non-positive ids are rejected without a search.
   */
  public boolean isValidChild(long issue) {
    assert myPrepared;
    return issue > 0 && myValidChildrenSorted.binarySearch(issue) >= 0;
  }

  public boolean isValidParent(long issue) {
    assert myPrepared;
    return issue > 0 && myValidParentsSorted.binarySearch(issue) >= 0;
  }

  LongList getValidParents() {
    return myValidParentsSorted;
  }

  LongList getValidChildren() {
    return myValidChildrenSorted;
  }
}
