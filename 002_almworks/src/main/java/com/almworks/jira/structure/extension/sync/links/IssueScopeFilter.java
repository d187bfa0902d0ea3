package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.Query;

import org.jetbrains.annotations.Nullable;

/**
 * The issues that the links synchronizer works on: as parents, the issues of the structure and the linked parents
 * that match the parent filter (a saved filter or JQL, none means all); as children, the same with the child
 * filter.
 */
class IssueScopeFilter {
  private final StructurePluginHelper myHelper;
  private final SearchRequestService mySearchRequestService;

  IssueScopeFilter(StructurePluginHelper helper, SearchRequestService searchRequestService) {
    myHelper = helper;
    mySearchRequestService = searchRequestService;
  }

  ScopeIssues filter(LongList structureIssues, LongSet linkParents, LongSet linkChildren, LinksSyncParams params)
    throws StructureException
  {
    // Parents and children are filtered separately, each over the structure's issues plus the
    // issues linked on that side.
    LongArray parents = filter(union(structureIssues, linkParents),
      query(params.getParentFilterId(), params.getParentJql(), true));
    LongArray children = filter(union(structureIssues, linkChildren),
      query(params.getChildFilterId(), params.getChildJql(), false));
    return new ScopeIssues(parents, children);
  }

  private static LongArray union(LongList issues, LongSet more) {
    LongArray r = new LongArray(issues);
    for (LongIterator it : more) r.add(it.value());
    // Sorted and without duplicates, as matchIssuesSorted takes sorted ids. An issue found in both
    // inputs is kept once.
    r.sortUnique();
    return r;
  }

  private LongArray filter(LongArray issuesSorted, @Nullable Query query) throws StructureException {
    // No query means no filtering: every issue is in scope.
    if (query == null) return issuesSorted;
    LongArray r = new LongArray();
    try {
      myHelper.matchIssuesSorted(issuesSorted, query, true, r);
    } catch (SearchException e) {
      // A failed search fails the whole sync as a general error, not as a filter error.
      throw StructureErrors.GENERIC_ERROR.causedBy(e).withMessage("cannot run the filter " + query);
    }
    return r;
  }

  @Nullable
  private Query query(long filterId, @Nullable String jql, boolean parent) throws LinkSyncFilterException {
    // A positive saved filter id wins, and the JQL is then ignored.
    if (filterId > 0) {
      // The filter is read as the current user, and errors from the service stop the sync.
      JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
      SearchRequest filter = mySearchRequestService.getFilter(context, filterId);
      if (context.getErrorCollection().hasAnyErrors())
        throw LinkSyncFilterException.savedFilterErrors(context.getErrorCollection(), filterId, !parent);
      if (filter == null) throw LinkSyncFilterException.noSavedFilter(filterId, !parent);
      return filter.getQuery();
    }
    // Blank or missing JQL means no filter.
    if (jql == null || jql.trim().isEmpty()) return null;
    try {
      return myHelper.getJqlQueryParser().parseQuery(jql);
    } catch (JqlParseException e) {
      throw LinkSyncFilterException.jqlError(e.getParseErrorMessage(), !parent);
    }
  }
}
