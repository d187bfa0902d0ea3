/*
 * Keeps a structure's forest in line with the issues matched by a saved filter or a JQL query,
 * inbound only. The form methods turn web form values into FilterSyncParams, fill a form back from
 * stored parameters, and describe a configuration as text. resync runs a full pass over the
 * query's ordered search result, and sync runs an incremental pass over the changed issue ids.
 * Both create a Sync object that checks the parameters, computes the roots of subtrees to remove
 * and a forest to add, then applies both in one forest transaction, with removal first. Failed
 * checks throw Return, which Sync.sync catches and logs as a warning.
 */
package com.almworks.jira.structure.ext.sync.filter;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollector;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.util.SortedLongListIntersectionIterator;
import com.almworks.integers.util.SortedLongListMinusIterator;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestFoldControl;
import com.almworks.jira.structure.api.forest.ForestParentChildrenClosure;
import com.almworks.jira.structure.api.forest.ForestParentChildrenListClosure;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.StructureEditableSynchronizer;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.ext.sync.AbstractBackwardsCompatibleIssueListeningSynchronizer;
import com.almworks.jira.structure.services.ArrayForest;
import com.almworks.jira.structure.services.ForestMergeStructureException;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseErrorMessages;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.ext.sync.SyncUtil.getJiraChangedSortedWithoutStructureOverride;
import static com.almworks.jira.structure.util.StructureUtil.getSingleParameter;
import static com.almworks.jira.structure.util.StructureUtil.getSingleParameterBoolean;
import static com.almworks.jira.structure.util.StructureUtil.username;
import static com.almworks.jira.structure.util.Util.conjunction;
import static com.almworks.jira.structure.util.Util.lv;
import static com.almworks.jira.structure.util.Util.nnv;
import static com.almworks.jira.structure.util.Util.unionSorted;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotEmpty;
import static org.apache.commons.lang.StringUtils.join;

/**
 * Incremental filter synchronizer.
 */
public class FilterSynchronizer
  extends AbstractBackwardsCompatibleIssueListeningSynchronizer<FilterSyncParams>
  implements StructureEditableSynchronizer
{
  /**
   * Shared by every Sync pass; its debug and trace levels also decide whether the costlier log
   * messages are built at all.
   */
  private static final Logger logger = LoggerFactory.getLogger(FilterSynchronizer.class);
  private final SearchRequestService myRequestService;
  private final JqlQueryParser myJqlParser;
  private final StructurePluginHelper myHelper;

  public FilterSynchronizer(StructureServices structureServices,
    SearchRequestService requestService, JqlQueryParser jqlParser, StructurePluginHelper helper)
  {
    super(structureServices, FilterSyncParams.class);
    myRequestService = requestService;
    myJqlParser = jqlParser;
    myHelper = helper;
  }

  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean isDirectionSupported(@NotNull SyncDirection direction) {
    // Only inbound is supported, and resync ignores any other direction.
    return direction == SyncDirection.INBOUND;
  }

  @Override
  public boolean isAutosyncSupported() {
    return true;
  }

  @Override
  public Object buildParametersFromForm(@NotNull Map<String, ?> formParameters, @NotNull JiraWebActionSupport action) {
    FilterSyncParams params = new FilterSyncParams();
    if (!setFilter(formParameters, params, action))
      return null;
    boolean add = getSingleParameterBoolean(formParameters, "add");
    boolean remove = getSingleParameterBoolean(formParameters, "remove");
    // Records the error but goes on, so the caller has to check the action's errors as well as the
    // return value.
    if (!add && !remove)
      action.addError("remove", getText("s.sync.filter.error.noaction"));
    params.setAdd(add);
    params.setRemove(remove);
    params.setRemoveOnlyFromUnderAddRootIssue(getSingleParameterBoolean(formParameters, "removeWhereAdd"));
    params.setRecheckSubtreeWhenParentCanBeRemoved(
      getSingleParameterBoolean(formParameters, "forceReCheck"));
    if ("under".equalsIgnoreCase(getSingleParameter(formParameters, "addWhere"))) {
      String key = getSingleParameter(formParameters, "addUnder");
      if (key == null) {
        action.addError("addUnder", getText("s.sync.filter.error.nounder"));
      } else {
        // Looks up the trimmed key first, then retries in upper case with a fixed locale, so
        // "abc-1" is retried as "ABC-1".
        Issue issue = myHelper.getIssueManager().getIssueObject(key.trim());
        if (issue == null)
          issue = myHelper.getIssueManager().getIssueObject(key.trim().toUpperCase(Locale.US));
        // The root id and the forced-move flag are set only when getIssueError reports nothing for
        // the issue found.
        if (myHelper.getIssueError(issue, false) != null) {
          action.addError("addUnder", getText("s.sync.filter.error.badunder"));
        } else {
          Long id = issue.getId();
          if (id != null)
            params.setAddRootIssue(id);
          params.setMoveFromUnderAnotherRoot(
            getSingleParameterBoolean(formParameters, "addMoveForced"));
        }
      }
    }
    return params;
  }

  /**
   * Sets either the filter id or the JQL, never both; any other filtertype value returns false
   * without recording an error here.
   */
  private boolean setFilter(@NotNull Map<String, ?> params, FilterSyncParams syncParams, JiraWebActionSupport action) {
    String filterType = getSingleParameter(params, "filtertype");
    if ("savedFilter".equalsIgnoreCase(filterType)) {
      long filterId = getFilterId(params, "filterid", action);
      if (filterId > 0) {
        syncParams.setFilterId(filterId);
        return true;
      } else
        return false;
    }
    if ("jql".equalsIgnoreCase(filterType)) {
      String jql = getJqlQuery(params, "filterjql", action);
      if (jql != null) {
        syncParams.setJql(jql);
        return true;
      } else
        return false;
    }
    return false;
  }

  /**
   * Expects the whole value to be "filter-" plus digits, so "filter-10200" gives 10200. Returns 0
   * with an error when the pattern does not match, when the number is not above zero, or when the
   * filter service reports errors.
   */
  private long getFilterId(@NotNull Map<String, ?> params, @NotNull String name, JiraWebActionSupport action) {
    String sf = getSingleParameter(params, name);
    if (sf != null) {
      Pattern filterPattern = Pattern.compile("filter-(\\d+)");
      Matcher matcher = filterPattern.matcher(sf);
      if (matcher.matches()) {
        long filterId = lv(matcher.group(1), 0);
        if (filterId > 0) {
          JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getApplicationUser());
          SearchRequest filter = myRequestService.getFilter(context, filterId);
          ErrorCollection ec = context.getErrorCollection();
          // Errors from the filter service take precedence and are joined one per line into a
          // single form error.
          if (ec.hasAnyErrors()) {
            action.addError(name, join(ec.getErrorMessages(), "\n"));
            return 0;
          }
          if (filter == null)
            action.addError(name, getDescriptor().getI18nBean().getText("s.sync.links.error.bad-filter"));
          return filterId;
        }
      }
    }
    action.addError(name, getDescriptor().getI18nBean().getText("s.sync.links.error.no-filter-id"));
    return 0;
  }

  /**
   * Returns the trimmed JQL only when it parses and passes validation for the current user;
   * otherwise it records one error under the field name and returns null.
   */
  private String getJqlQuery(@NotNull Map<String, ?> params, @NotNull String name, JiraWebActionSupport action) {
    String jql = getSingleParameter(params, name);
    if (isBlank(jql)) {
      action.addError(name, getDescriptor().getI18nBean().getText("s.sync.links.error.no-jql-query"));
      return null;
    }
    jql = jql.trim();
    Query query;
    try {
      query = myJqlParser.parseQuery(jql);
    } catch (JqlParseException e) {
      // Uses the parser's own message when there is one, so the user sees where the JQL failed.
      JqlParseErrorMessage jpem = nnv(e.getParseErrorMessage(), JqlParseErrorMessages.genericParseError());
      action.addError(name, jpem.getLocalizedErrorMessage(myHelper.getI18nHelper()));
      return null;
    }
    MessageSet errors = myHelper.validateQuery(myHelper.getUser(), query);
    if (errors.hasAnyErrors()) {
      action.addError(name, join(errors.getErrorMessages(), "\n"));
      return null;
    }
    return jql;
  }

  /**
   * A null id returns null without calling the service; otherwise the filter is read as the
   * current application user.
   */
  public SearchRequest getFilter(Long filterId) {
    if (filterId == null)
      return null;
    else
      return myRequestService.getFilter(new JiraServiceContextImpl(myHelper.getApplicationUser()),
        filterId);
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    params.put("filtertype", "savedFilter");
    params.put("add", true);
    params.put("removeWhereAdd", true);
    params.put("addMoveForced", true);
  }

  @Override
  public void addFormParameters(Object syncParams, @NotNull Map<String, Object> formParams) {
    FilterSyncParams params = castParameters(syncParams);
    if (params == null)
      return;
    long filterId = params.getFilterId();
    formParams.put("filtertype", filterId > 0 ? "savedFilter" : "jql");
    if (filterId > 0) {
      formParams.put("filterid", "filter-" + filterId);
      JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getApplicationUser());
      SearchRequest filter = myRequestService.getFilter(context, filterId);
      // A filter the current user cannot see still fills the form, with "?" as its name.
      formParams.put("filtername", filter == null ? "?" : filter.getName());
    } else
      formParams.put("filterjql", params.getJql());
    formParams.put("add", params.isAdd());
    formParams.put("remove", params.isRemove());
    formParams.put("removeWhereAdd", params.isRemoveOnlyFromUnderAddRootIssue());
    formParams.put("forceReCheck", params.isRecheckSubtreeWhenParentCanBeRemoved());
    long issueId = params.getAddRootIssue();
    if (issueId > 0) {
      formParams.put("addWhere", "under");
      formParams.put("addMoveForced", params.isMoveFromUnderAnotherRoot());
      Issue issue = myHelper.getIssueManager().getIssueObject(issueId);
      String issueKey = issue == null ? null : issue.getKey();
      // The add-under key is filled only if the stored issue id still resolves to an issue with a
      // key.
      if (isNotEmpty(issueKey))
        formParams.put("addUnder", issueKey);
    }
  }

  @Override
  public String getConfigDescription(Object parameters) {
    FilterSyncParams syncParams = castParameters(parameters);
    if (syncParams == null)
      return "";
    String name = "?";
    long filterId = syncParams.getFilterId();
    if (filterId > 0) {
      com.atlassian.jira.issue.search.SearchRequest request = getFilter(filterId);
      if (request != null)
        name = request.getName();
    } else {
      String jql = syncParams.getJql();
      if (jql != null && jql.length() > 0)
        name = getText("s.sync.filter.name.jql");
    }
    return getText("s.sync.filter.name", name);
  }

  @Override
  public List<String> getConfigDescriptionDetails(Object parameters) {
    FilterSyncParams syncParams = castParameters(parameters);
    if (syncParams == null)
      return Collections.emptyList();
    ArrayList<String> r = new ArrayList<String>();
    String jql = syncParams.getJql();
    if (jql != null && !jql.trim().isEmpty())
      r.add(getText("s.sync.filter.desc.jql", jql));
    String addKey = null;
    if (syncParams.isAdd()) {
      StringBuilder b = new StringBuilder(getText("s.sync.filter.desc.add")).append(", ");
      long root = syncParams.getAddRootIssue();
      if (root != 0) {
        Issue issue = myHelper.getIssueManager().getIssueObject(root);
        if (issue != null && myHelper.getIssueError(issue, false) == null)
          addKey = issue.getKey();
      }
      if (addKey == null) {
        // An unresolved root is shown by its numeric id with an error message, not silently shown
        // as top level.
        if (root != 0)
          b.append(getText("s.sync.filter.desc.add.error", "" + root));
        else
          b.append(getText("s.sync.filter.desc.add.top"));
      } else
        b.append(getText("s.sync.filter.desc.add.under", addKey));
      r.add(b.toString());
      if (addKey != null) {
        if (syncParams.isMoveFromUnderAnotherRoot())
          r.add(getText("s.sync.filter.desc.add.moveForced.true", addKey));
        else
          r.add(getText("s.sync.filter.desc.add.moveForced.false"));
      }
    }
    if (syncParams.isRemove()) {
      // The remove-only-under-root wording is used only when the root key is known; otherwise the
      // general remove wording is shown.
      if (syncParams.isRemoveOnlyFromUnderAddRootIssue() && addKey != null)
        r.add(getText("s.sync.filter.desc.remove.whereAdd", addKey));
      else
        r.add(getText("s.sync.filter.desc.remove"));
      if (syncParams.isRecheckSubtreeWhenParentCanBeRemoved())
        r.add(getText("s.sync.filter.desc.removeWithForceRecheck"));
    }
    return r;
  }

  @Override
  public void resync(@NotNull SyncInstance instance, @NotNull SyncDirection direction) {
    if (direction == SyncDirection.INBOUND)
      new Sync(instance, null).sync();
  }

  @Override
  public void sync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data) {
    LongList jiraChanges = getJiraChangedSortedWithoutStructureOverride(data);
    if (!jiraChanges.isEmpty())
      new Sync(instance, jiraChanges).sync();
  }

  /**
   * One synchronization pass. sync0 fills the fields in order, each step relying on the ones
   * before it, and updateForest then applies myRootsToRemove and myForestToAdd.
   */
  private class Sync {
    private final SyncInstance myInstance;
    private final LongList myJiraChanges;
    private final SyncLogger myLog;

    private FilterSyncParams myParams;
    private long myStructureId;
    /**
     * Can be null if auto sync is running under anonymous
     */
    @Nullable
    private User myUser;
    private Query myQuery;
    private Forest myForest;
    /**
     * Issue id to add under, or 0 to add at the top level.
     */
    private long myAddUnder;

    /**
     * Roots of whole subtrees to remove; null when nothing is to be removed.
     */
    private LongArray myRootsToRemove;
    /**
     * Issues to merge into the structure, with their depths; null when nothing is to be added.
     */
    private Forest myForestToAdd;

    public Sync(SyncInstance instance, LongList jiraChanges) {
      myInstance = instance;
      myJiraChanges = jiraChanges;
      myLog = new SyncLogger(logger, instance, myStructureManager, isAutoSync());
    }

    private boolean isAutoSync() {
      return myJiraChanges != null;
    }

    public void sync() {
      try {
        sync0();
      } catch (Return e) {
        // A bare Return.check carries no message or cause, so such failures are logged with null
        // details.
        myLog.warnException(e.getCause(), "failed to run:", e.getMessage());
      }
    }

    private void sync0() {
      myParams = castParameters(myInstance.getParameters());
      // Requires at least one action and exactly one query source. A filter id of 5 together with
      // any JQL fails, and so does a pass with neither.
      Return.check(myParams != null && (myParams.isAdd() || myParams.isRemove()) && ((myParams.getFilterId() > 0) ^ (myParams.getJql() != null)));
      myStructureId = myInstance.getStructureId();
      Return.check(verifyStructureEditPermissions(myStructureId, myLog));
      myUser = myHelper.getUser();
      myQuery = getQuery();
      // The forest has to be loaded before getAddUnder, which checks that the add root is in it.
      myForest = getSourceForest(myInstance, myLog);
      Return.check(myForest != null, "forest is not available");
      myAddUnder = getAddUnder();
      // Both modes only compute what to change; updateForest below applies it.
      if (isAutoSync())
        doAutoSync();
      else
        doFullSync();
      try {
        updateForest();
      } catch (StructureException e) {
        // Wrapped so that sync() logs the update failure the same way as the other failed checks.
        throw new Return(e, "update error");
      }
    }

    /**
     * With a null affected list, every issue in the forest is checked against the sorted set of
     * results. Adding uses the ordered results, so new top-level issues keep the search order.
     */
    private void doFullSync() {
      LongArray searchResult = getSearchResultOrdered();
      if (myParams.isRemove())
        myRootsToRemove = getRootsToRemove(null, toSorted(searchResult));
      if (myParams.isAdd())
        myForestToAdd = getForestToAdd(searchResult, null, false);
    }

    /**
     * Only changed issues and their ancestors are checked again. Ancestors are included because a
     * parent is removed only when it no longer matches and all its children are removed too.
     */
    private void doAutoSync() {
      boolean isAddingChildrenRequired = myParams.isRemove() && myParams.isRecheckSubtreeWhenParentCanBeRemoved();
      IntArray changedIndices = isAddingChildrenRequired ? new IntArray() : null;
      LongList changedAndAncestors = getChangedIssuesAndAncestorsSorted(changedIndices);
      LongList valid = getValidIssuesSorted(changedAndAncestors);

      LongList affected;
      if (isAddingChildrenRequired) {
        // The upward fold collects indices in descending order; reversing them makes them
        // ascending, as the assert and the subtree-skipping logic require.
        changedIndices.reverse();
        assert changedIndices.isUniqueSorted();
        Pair<LongList, LongList> affectedValid = addSubtreesOfPossibleRootsToRemove(changedAndAncestors, valid, changedIndices);
        affected = affectedValid.first();
        valid = affectedValid.second();
      } else {
        affected = changedAndAncestors;
      }

      if (myParams.isRemove()) {
        myRootsToRemove = getRootsToRemove(affected, valid);
        // Roots found only inside the extra subtrees are dropped. A descendant that no longer
        // matches is then removed only as part of the subtree of a changed issue or its ancestor.
        if (myRootsToRemove != null && isAddingChildrenRequired)
          for (LongIterator ii : myRootsToRemove.write()) {
            if (changedAndAncestors.binarySearch(ii.value()) < 0) // ii.value() is the root of affected subtree
              ii.remove();
          }
      }

      if (myParams.isAdd())
        myForestToAdd = getForestToAdd(myJiraChanges, valid, true);
    }

    /**
     * For each changed issue that no longer matches, in forest order, adds its whole subtree to
     * the checked set. An index below the end of the last subtree taken is skipped, so with a
     * subtree spanning indices 2 to 4, a change at 3 adds nothing new.
     */
    private Pair<LongList, LongList> addSubtreesOfPossibleRootsToRemove(LongList changed, LongList valid,
      IntList changedIndices)
    {
      LongArray extraCheck = new LongArray();
      int to = -1;
      for (IntIterator ii : changedIndices) {
        int from = ii.value();
        if (from < to)
          continue;
        long issue = myForest.getIssue(from);
        if (valid.binarySearch(issue) >= 0)
          continue; // this subtree will not be removed in any case
        to = myForest.getSubtreeEnd(from);
        extraCheck.addAll(myForest.getIssues().subList(from, to));
      }
      extraCheck.sortUnique();
      extraCheck = new LongArray(SortedLongListMinusIterator.create(extraCheck, changed)); // minus already in changed
      // Extra issues that match join the valid set and so keep their parents; those that do not
      // match allow their parents to be removed.
      changed = unionSorted(extraCheck, changed);
      valid = unionSorted(valid, getValidIssuesSorted(extraCheck));
      return Pair.of(changed, valid);
    }

    /**
     * A positive filter id takes precedence over stored JQL. Any failure aborts the pass with a
     * message, and a configured scope query is ANDed onto the result.
     */
    private Query getQuery() {
      Query query = null;
      long filterId = myParams.getFilterId();
      String jqlQuery = myParams.getJql();
      if (filterId > 0) {
        SearchRequest request = getFilter(filterId);
        Return.check(request != null, "filter %d does not exist or is not available to %s", filterId, username(myUser));
        query = request.getQuery();
        Return.check(query != null, "filter %d does not have a query", filterId);
      } else if (jqlQuery != null && !jqlQuery.trim().isEmpty()) {
        try {
          query = myJqlParser.parseQuery(jqlQuery);
        } catch (JqlParseException e) {
          throw new Return(e, "cannot parse JQL: %s", jqlQuery);
        }
      }
      Return.check(query != null, "no valid query");
      Query scope = myHelper.getConfigurationScopeQuery();
      if (scope != null) {
        query = conjunction(query, scope);
      }
      return query;
    }

    /**
     * Returns 0 when not adding or when no root is set. Otherwise the root must be available and
     * present in the source forest, or the pass is aborted.
     */
    private long getAddUnder() {
      if (!myParams.isAdd())
        return 0;
      long id = myParams.getAddRootIssue();
      if (id <= 0)
        return 0;
      Return.check(myHelper.getIssueError(id, false) == null, "cannot add under %s: issue absent or unavailable",
        myLog.issue(id));
      Return.check(myForest.containsIssue(id), "cannot add under %s: issue is not in the forest",
        myLog.issue(id));
      return id;
    }

    /**
     * Runs the query as the pass's user, which may be anonymous, and keeps the order from
     * searchAndSortQuery.
     */
    private LongArray getSearchResultOrdered() {
      try {
        return myHelper.searchAndSortQuery(myQuery, myUser);
      } catch (SearchException e) {
        throw new Return(e, "error running query %s", myQuery);
      }
    }

    /**
     * Returns the changed ids plus all their ancestors, sorted and unique. The binarySearch here
     * relies on myJiraChanges being sorted. For the forest A > B > C with C changed, C returns
     * TRUE, then B and A see a TRUE carry and become parents, giving {A, B, C}.
     */
    private LongArray getChangedIssuesAndAncestorsSorted(final IntCollector changedIndices) {
      final LongArray changed = new LongArray(myJiraChanges);
      Return.check(!changed.isEmpty()); // this should be checked before calling this method; code further relies on this
      final LongArray parents = new LongArray();
      myForest.foldUpwards(new ForestParentChildrenClosure<Boolean, Boolean>() {
        @Override
        public Boolean combine(@NotNull ForestFoldControl fold, Boolean value, @Nullable Boolean carry) {
          // A node's carry is TRUE when any child's subtree holds a change.
          return TRUE.equals(value) || TRUE.equals(carry);
        }

        @Override
        public Boolean visitIssue(@NotNull ForestFoldControl fold, long issue, @NotNull LongList subissues,
          @Nullable Boolean carry)
        {
          // An ancestor of a change is recorded as a parent; in that case its index is not added
          // to changedIndices, even if it changed itself.
          if (TRUE.equals(carry)) {
            parents.add(issue);
            return TRUE;
          } else if (changed.binarySearch(issue) >= 0) {
            if (changedIndices != null)
              changedIndices.add(fold.getIndex());
            return TRUE;
          } else
            return FALSE;
        }
      });
      changed.addAll(parents);
      changed.sortUnique();
      return changed;
    }

    /**
     * Returns the part of the affected list that the query matches for the user, sorted and
     * unique.
     */
    private LongArray getValidIssuesSorted(LongList affected) {
      LongArray checked = new LongArray();
      try {
        myHelper.matchIssuesSorted(affected, myUser, myQuery, true, false, checked);
      } catch (SearchException e) {
        throw new Return(e, "error running query %s", myQuery);
      }
      checked.sortUnique();
      return checked;
    }

    /**
     * @return list of roots to be removed, or null if nothing to be removed
     */
    @Nullable
    private LongArray getRootsToRemove(@Nullable final LongList affectedSorted, final LongList validSorted) {
      // When removal is limited to the add root, only a copy of its subtree is scanned, so issues
      // outside it are never removed.
      Forest scanned = myForest;
      if (myParams.isRemoveOnlyFromUnderAddRootIssue() && myAddUnder > 0)
        scanned = myForest.copySubtree(myAddUnder);
      final LongArray result = new LongArray();
      scanned.foldUpwards(new ForestParentChildrenListClosure<Boolean>() {
        @Override
        public Boolean visitIssue(@NotNull ForestFoldControl fold, long issue, @NotNull LongList subissues,
          @Nullable List<Boolean> carry)
        {
          assert carry == null ? subissues.isEmpty() : carry.size() == subissues.size() : subissues + " " + carry;
          // An issue is removable when it is not the add root, is affected (every issue is in a
          // full sync), and does not match. The add root is therefore never removed.
          boolean remove = issue != myAddUnder &&
            (affectedSorted == null || affectedSorted.binarySearch(issue) >= 0) &&
            validSorted.binarySearch(issue) < 0;
          if (remove && carry != null) // if all children of this issue are labeled for removal, then include it in final result
            for (Boolean b : carry) {
              if (!TRUE.equals(b)) {
                remove = false;
                break;
              }
            }
          if (remove) {
            // A removable node reports TRUE to its parent. It becomes a result root only at depth
            // 0; otherwise its parent decides.
            if (fold.getDepth() == 0)
              result.add(issue);
            return TRUE;
          } else {
            // When this node stays, each child that reported TRUE becomes a removal root. The
            // carry list runs in reverse of subissues, so with 3 children carry[0] belongs to
            // subissues[2].
            if (carry != null) {
              int n = carry.size();
              for (int i = 0; i < n; i++) {
                if (TRUE.equals(carry.get(i)))
                  result.add(subissues.get(n - i - 1));
              }
            }
            return FALSE;
          }
        }
      });
      return result.isEmpty() ? null : result;
    }

    /**
     * Issues already in the forest, or only in the add root's subtree when the move is forced, are
     * skipped. With a forced move, matching issues found elsewhere are copied with their subtrees
     * and depths so the merge moves them under the root; the rest are appended at depth 0 in
     * candidate order.
     */
    private @Nullable Forest getForestToAdd(LongList candidates, @Nullable LongList validSorted,
      boolean isCandidatesSorted)
    {
      boolean forceMove = isMoveForced();
      int targetFrom = -1;
      int targetTo = -1;
      LongArray existing;
      if (forceMove) {
        targetFrom = myForest.indexOf(myAddUnder);
        Return.check(targetFrom >= 0, "very strange: issue %s is not in the forest", myLog.issue(myAddUnder));
        targetTo = myForest.getSubtreeEnd(targetFrom);
        existing = new LongArray(myForest.getIssues().subList(targetFrom, targetTo));
      } else
        existing = new LongArray(myForest.getIssues());
      existing.sortUnique();
      LongArray issues = new LongArray();
      IntArray depths = new IntArray();
      if (forceMove) {
        LongList targetSorted = isCandidatesSorted ? candidates : toSorted(candidates);
        // In auto sync, only candidates that still match are moved.
        if (validSorted != null)
          targetSorted = new LongArray(new SortedLongListIntersectionIterator(targetSorted.iterator(), validSorted.iterator()));
        final int size = myForest.size();
        for (int i = 0; i < size; i++) {
          // Skips the target subtree itself: with a target from 4 to 9, i is set to 8 and the loop
          // goes on at 9.
          if (i == targetFrom)
            i = targetTo - 1;
          else {
            long issue = myForest.getIssue(i);
            if (targetSorted.binarySearch(issue) >= 0) {
              Forest subtree = myForest.copySubtreeAtIndex(i);
              issues.addAll(subtree.getIssues());
              depths.addAll(subtree.getDepths());
              // Jumps past the copied subtree so its descendants are not copied a second time.
              i += subtree.size() - 1;
            }
          }
        }
      }
      // Includes descendants brought along with moved subtrees, so they are not added again at
      // depth 0.
      LongList alreadyAdded = issues.isEmpty() ? null : toSorted(issues);
      for (LongIterator it : candidates) {
        long issue = it.value();
        // In a full sync validSorted is null, and every candidate is already a search result.
        if (validSorted != null && validSorted.binarySearch(issue) < 0 ||
          alreadyAdded != null && alreadyAdded.binarySearch(issue) >= 0 ||
          existing.binarySearch(issue) >= 0)
          continue;
        issues.add(issue);
        depths.add(0);
      }
      return issues.isEmpty() ? null : new ArrayForest(issues, depths, true);
    }

    private boolean isMoveForced() {
      return myAddUnder > 0 && myParams.isMoveFromUnderAnotherRoot();
    }

    /**
     * Sorts and removes duplicates in a copy; the input list is left unchanged.
     */
    private LongList toSorted(LongList candidates) {
      LongArray temp = new LongArray(candidates);
      temp.sortUnique();
      return temp;
    }

    private void updateForest() throws StructureException {
      // Removal and adding run in a single transaction, with removal first.
      myStructureManager.updateForest(myHelper.getUser(), false, new ForestTransaction<Void>() {
        @Override
        public Void transaction(@NotNull final ForestAccessor accessor) throws StructureException {
          if (myRootsToRemove != null)
            removeIssues(accessor);
          if (myForestToAdd != null)
            addIssues(accessor);
          return null;
        }
      });
    }

    /**
     * Each root is removed on its own, so one failure is logged and the remaining roots are still
     * processed.
     */
    private void removeIssues(ForestAccessor accessor) {
      myLog.debug("!apply! => REMOVE", myRootsToRemove);
      for (LongIterator it : myRootsToRemove) {
        try {
          accessor.removeSubtree(myStructureId, it.value());
        } catch (StructureException e) {
          if (e.getError() == StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE) {
            myLog.debug("cannot run because the structure does not exist or is not accessible");
          } else
            myLog.warnExceptionIfDebug(e, "cannot remove issue", myLog.issue(it.value()), "from the structure");
        }
      }
    }

    private void addIssues(ForestAccessor accessor) throws StructureException {
      Forest currentForest = null;
      // In auto sync, the plan was built from the source forest. Top-level entries already placed
      // in the current forest, within the root's subtree when the move is forced, are dropped; i--
      // re-checks the index that now holds the next entry.
      if (isAutoSync()) {
        currentForest = accessor.getForest(myStructureId);
        LongList alreadyPlaced = LongList.EMPTY;
        if (isMoveForced()) {
          int existingIndex = currentForest.indexOf(myAddUnder);
          if (existingIndex >= 0) {
            int subtreeEnd = currentForest.getSubtreeEnd(existingIndex);
            alreadyPlaced = toSorted(currentForest.getIssues().subList(existingIndex, subtreeEnd));
          }
        } else
          alreadyPlaced = toSorted(currentForest.getIssues());
        for (int i = 0; i < myForestToAdd.size(); i++) {
          if (myForestToAdd.getDepth(i) == 0 &&
            alreadyPlaced.binarySearch(myForestToAdd.getIssue(i)) >= 0) {
            myForestToAdd.removeSubtreeAtIndex(i, null);
            i--;
          }
        }
      }

      long addAfter = 0;
      // Adding at the end places the merge after the add root's current last child; otherwise
      // addAfter stays 0.
      if (myParams.isAddAtTheEnd()) {
        if (currentForest == null)
          currentForest = accessor.getForest(myStructureId);
        addAfter = currentForest.getLastChild(myAddUnder);
      }

      try {
        if (logger.isDebugEnabled())
          myLog.debug("!apply! => MERGE under", StructureUtil.getDebugIssueString(myAddUnder),
            "after", StructureUtil.getDebugIssueString(addAfter), ':', myForestToAdd.toFullString());
        // Merge failures are logged and not rethrown, so the removals in this transaction still go
        // through.
        accessor.mergeForest(myStructureId, myForestToAdd, myAddUnder, addAfter);
      } catch (ForestMergeStructureException e) {
        logInvalidMerge(e);
      } catch (StructureException e) {
        logAddIssuesError(e);
      }
    }

    /**
     * A merge fails this way when the issue being moved is an ancestor of the add root. The source
     * and target forests are printed only at trace level.
     */
    private void logInvalidMerge(ForestMergeStructureException e) {
      String underIssue = myLog.issue(myAddUnder);
      String movedIssue = myLog.issue(e.getMergePointFatherRoot());
      myLog.warn("cannot place matching issue", movedIssue, "under", underIssue, "because", movedIssue,
        "is a parent or a grand-parent of", underIssue, "in the structure.",
        "\nYou should reorganize the structure manually if you need to have", movedIssue, "under", underIssue, '.',
        "\nOtherwise, if you don't need to have all matching issues under", underIssue, ',',
        "you can disable this synchronizer and create another one with 'Place added issue at the top level' option selected",
        "instead of 'Place added issue as a sub-issue of", underIssue, "'",
        logger.isTraceEnabled() ? new Object[] {
          "Source forest:", e.getSourceForestString(),
          "Target forest:", e.getTargetForestString()} : new Object[0]);
    }

    /**
     * The two known errors are logged as short warnings; any other error is logged with its
     * exception, at debug level.
     */
    private void logAddIssuesError(StructureException e) {
      switch (e.getError()) {
        case STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE:
          myLog.warn("cannot run because the structure does not exist or is not accessible");
          return;
        case FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS:
          myLog.warn("cannot add issue", myLog.issue(e.getIssue()), ':', e.getProblemDetails());
          return;
      }
      myLog.warnExceptionIfDebug(e, "cannot add issues to structure");
    }
  }

  /**
   * Unchecked exception used to leave a pass early. Messages use String.format, so each argument
   * has to fit its placeholder.
   */
  private static class Return extends RuntimeException {
    public Return(Throwable cause, String format, Object... args) {
      super(String.format(format, args), cause);
    }

    public Return(String format, Object... args) {
      super(String.format(format, args));
    }

    public Return() {
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }

    /**
     * Throws a Return with no message or cause.
     */
    public static void check(boolean expression) {
      if (!expression)
        throw new Return();
    }

    public static void check(boolean expression, String format, Object... args) {
      if (!expression)
        throw new Return(format, args);
    }
  }
}
