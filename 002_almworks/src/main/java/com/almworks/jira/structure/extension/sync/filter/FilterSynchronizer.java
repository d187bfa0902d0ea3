/*
 * Keeps a structure forest in line with the issues matched by a saved filter or a JQL query:
 * matching issues are added under a configured root issue or at the top level, rows from elsewhere
 * can be moved there, and rows whose issues no longer match can be removed. Form input is turned
 * into a parameter map through FilterSyncParamsBuilder, and the map is turned back into form
 * values and descriptions for display. doResync and doSync each build a Sync, which reads the
 * latest forest, computes rows to remove, rows to move and a forest to add, and applies them only
 * if the forest version has not changed meanwhile. Full resync runs the query over the whole
 * forest, while incremental sync checks only changed issues and their ancestors. Failures inside
 * Sync are thrown as Return and become a failure audit entry.
 */
package com.almworks.jira.structure.extension.sync.filter;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollector;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongMinusIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongUnionIterator;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestIterationControl;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenClosure;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenListClosure;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.sync.SyncMigrationInternalUtil;
import com.almworks.jira.structure.extension.sync.SyncUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.RowIssueCache;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.almworks.jira.structure.ext.sync2g.filter.FilterSyncParams;
import com.almworks.jira.structure.ext.sync2g.filter.FilterSyncParamsBuilder;
import com.almworks.jira.structure.ext.sync2g.filter.Structure12FilterSyncParams;
import com.almworks.jira.structure.ext.sync2g.filter.Structure2xFilterSyncParams;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableMap;

import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterSynchronizer extends AbstractSynchronizer implements Structure2xBackwardCompatibleSynchronizer {
  private static final Logger logger = LoggerFactory.getLogger(FilterSynchronizer.class);

  /**
   * Number of times sync0 recomputes its changes against a fresh forest when the forest version
   * moves between reading and applying; it is public and not final, so other code can change it.
   */
  public static int SYNC_ATTEMPTS = 5;

  private final SearchRequestService myRequestService;
  private final JqlQueryParser myJqlParser;
  private final StructurePluginHelper myHelper;

  /**
   * Supplies the class rename map that migrateParameters passes along when restoring serialized
   * 2.x parameters.
   */
  private final RenameMapSupplier myMigrationRenameMapSupplier = new RenameMapSupplier();

  public FilterSynchronizer(
    StructureComponents structureComponents, SearchRequestService requestService, JqlQueryParser jqlParser,
    StructurePluginHelper helper)
  {
    super(structureComponents);
    myRequestService = requestService;
    myJqlParser = jqlParser;
    myHelper = helper;
  }

  public boolean isAvailable() {
    return true;
  }

  public boolean isAutosyncSupported() {
    return true;
  }

  /**
   * Returns null only when the filter part is invalid; other problems, such as neither add nor
   * remove being checked, are reported on the action while the map is still built and returned.
   */
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, ?> formParameters,
    @NotNull JiraWebActionSupport action) {
    FilterSyncParamsBuilder paramsBuilder = new FilterSyncParamsBuilder();
    if (!setFilter(formParameters, paramsBuilder, action))
      return null;
    boolean add = StructureUtil.getSingleParameterBoolean(formParameters, "add");
    boolean remove = StructureUtil.getSingleParameterBoolean(formParameters, "remove");
    if (!add && !remove)
      action.addError("remove", getText("s.sync.filter.error.noaction"));
    paramsBuilder.setAdd(add).setRemove(remove)
      .setRemoveOnlyFromUnderAddRootIssue(StructureUtil.getSingleParameterBoolean(formParameters, "removeWhereAdd"))
      .setRecheckSubtreeWhenParentCanBeRemoved(StructureUtil
        .getSingleParameterBoolean(formParameters, "forceReCheck"));

    // The root key is tried as typed (trimmed) and then upper-cased with Locale.US, so "proj-12"
    // can still find "PROJ-12".
    if ("under".equalsIgnoreCase(StructureUtil.getSingleParameter(formParameters, "addWhere"))) {
      String key = StructureUtil.getSingleParameter(formParameters, "addUnder");
      if (key == null) {
        action.addError("addUnder", getText("s.sync.filter.error.nounder"));
      } else {
        Issue issue = myHelper.getIssueManager().getIssueObject(key.trim());
        if (issue == null) {
          issue = myHelper.getIssueManager().getIssueObject(key.trim().toUpperCase(Locale.US));
        }

        if (myHelper.getIssueError(issue, false) != null) {
          action.addError("addUnder", getText("s.sync.filter.error.badunder"));
        } else {
          // we are sure issue is not null here
          //noinspection ConstantConditions
          Long id = issue.getId();

          // A null id leaves the add root unset in the builder, which is then treated as adding at
          // the top level.
          if (id != null)
            paramsBuilder.setAddRootIssue(id);
          paramsBuilder.setMoveFromUnderAnotherRoot(
            StructureUtil.getSingleParameterBoolean(formParameters, "addMoveForced"));
        }
      }
    }
    return paramsBuilder.build().toMap();
  }

  /**
   * The filtertype value selects which form field is read; an unknown type, a filter id that is
   * not positive, or a null JQL all make this return false.
   */
  private boolean setFilter(@NotNull Map<String, ?> params, FilterSyncParamsBuilder builder, JiraWebActionSupport action) {
    String filterType = StructureUtil.getSingleParameter(params, "filtertype");
    if ("savedFilter".equalsIgnoreCase(filterType)) {
      long filterId = SyncUtil.getFilterId(params, "filterid", myRequestService, action);
      if (filterId > 0) {
        builder.setFilterId(filterId);
        return true;
      }
      return false;
    } else if ("jql".equalsIgnoreCase(filterType)) {
      String jql = SyncUtil.getJqlQuery(params, "filterjql", myHelper, action);
      if (jql != null) {
        builder.setJql(jql);
        return true;
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * The filter is looked up in the context of the current user, so a filter not visible to that
   * user comes back from the service rather than from the id alone.
   */
  public SearchRequest getFilter(Long filterId) {
    if (filterId == null)
      return null;
    return myRequestService.getFilter(new JiraServiceContextImpl(StructureAuth.getUser()), filterId);
  }

  /**
   * Defaults for a new configuration form: a saved filter, adding enabled, removal limited to the
   * add root and forced moves.
   */
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    params.put("filtertype", "savedFilter");
    params.put("add", true);
    params.put("removeWhereAdd", true);
    params.put("addMoveForced", true);
  }

  private FilterSyncParams getFilterSyncParams(Object parameters) {
    Map<String, Object> map = castParameters(parameters);
    return map == null ? null :  new FilterSyncParams(map);
  }

  /**
   * Reverse of buildParametersFromForm. A positive filter id selects the saved-filter mode and is
   * written as "filter-" plus the id, e.g. 10200 becomes "filter-10200", with "?" as the name when
   * the filter cannot be loaded; otherwise the JQL text is shown.
   */
  public void addFormParameters(Object syncParams, @NotNull Map<String, Object> formParams) {
    FilterSyncParams params = getFilterSyncParams(syncParams);
    if (params == null)
      return;

    long filterId = params.getFilterId();
    formParams.put("filtertype", filterId > 0 ? "savedFilter" : "jql");
    if (filterId > 0) {
      formParams.put("filterid", "filter-" + filterId);
      JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
      SearchRequest filter = myRequestService.getFilter(context, filterId);
      formParams.put("filtername", filter == null ? "?" : filter.getName());
    } else {
      formParams.put("filterjql", params.getJql());
    }
    formParams.put("add", params.isAdd());
    formParams.put("remove", params.isRemove());
    formParams.put("removeWhereAdd", params.isRemoveOnlyFromUnderAddRootIssue());
    formParams.put("forceReCheck", params.isRecheckSubtreeWhenParentCanBeRemoved());
    long issueId = params.getAddRootIssue();
    // Root settings are filled in only for a positive root id, and the key only when the issue
    // still resolves to a non-empty key.
    if (issueId > 0) {
      formParams.put("addWhere", "under");
      formParams.put("addMoveForced", params.isMoveFromUnderAnotherRoot());
      Issue issue = myHelper.getIssueManager().getIssueObject(issueId);
      String issueKey = issue == null ? null : issue.getKey();
      if (StringUtils.isNotEmpty(issueKey))
        formParams.put("addUnder", issueKey);
    }
  }

  @Nullable
  public List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    FilterSyncParams params = getFilterSyncParams(parameters);
    if (params == null)
      return null;
    List<String> effects = new ArrayList<String>();
    if (params.isAdd())
      effects.add(getText("s.sync.filter.effect.add"));
    if (params.isMoveFromUnderAnotherRoot())
      effects.add(getText("s.sync.filter.effect.move"));
    if (params.isRemove())
      effects.add(getText("s.sync.filter.effect.remove"));
    return effects;
  }

  private void startSync() throws StructureException {
    // Points the shared SyncLogger at this class's logger before a run starts.
    SyncLogger.get().setLogger(logger);
  }

  @NotNull
  public SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull ForestSource forestSource) throws StructureException {
    startSync();
    Sync sync = new Sync(instance, null, forestSource);
    return sync.sync();
  }

  @NotNull
  public SyncRunAuditEntry doSync(
    @NotNull SyncInstance instance, @NotNull IncrementalSyncData data,
    @NotNull ForestSource forestSource) throws StructureException
  {
    // With no changed issues there is nothing to recheck, so success is returned without reading
    // the forest.
    if (!data.getJiraChangedIssuesSorted().isEmpty()) {
      startSync();
      return new Sync(instance, data, forestSource).sync();
    } else {
      return success(Collections.emptyList());
    }
  }

  public String getConfigDescription(Object parameters) {
    // The name stays "?" when the saved filter cannot be loaded or when no JQL is set; unreadable
    // parameters give an empty string.
    String name = "?";
    FilterSyncParams params = getFilterSyncParams(parameters);
    if (params == null)
      return "";

    long filterId = params.getFilterId();
    if (filterId > 0) {
      SearchRequest request = getFilter(filterId);
      if (request != null)
        name = request.getName();
    } else {
      String jql = params.getJql();
      if (jql != null && jql.length() > 0) {
        name = getText("s.sync.filter.name.jql");
      }
    }
    return getText("s.sync.filter.name", name);
  }

  public List<String> getConfigDescriptionDetails(Object parameters) {
    FilterSyncParams params = getFilterSyncParams(parameters);
    if (params == null)
      return Collections.emptyList();

    ArrayList<String> details = new ArrayList<String>();
    String jql = params.getJql();
    if (jql != null && !jql.trim().isEmpty()) {
      details.add(getText("s.sync.filter.desc.jql", jql));
    }

    // Holds the root key only when a root is set and the issue is available; the move and remove
    // lines below depend on it.
    String addKey = null;
    if (params.isAdd()) {
      StringBuilder builder = new StringBuilder(getText("s.sync.filter.desc.add")).append(", ");
      long root = params.getAddRootIssue();
      // A root of 0 means adding at the top level; any other unresolved root is described as an
      // error with its numeric id.
      if (root != 0) {
        Issue issue = myHelper.getIssueManager().getIssueObject(root);
        if (issue != null && myHelper.getIssueError(issue, false) == null)
          addKey = issue.getKey();
      }
      if (addKey == null) {
        if (root != 0) {
          builder.append(getText("s.sync.filter.desc.add.error", "" + root));
        } else {
          builder.append(getText("s.sync.filter.desc.add.top"));
        }
      } else {
        builder.append(getText("s.sync.filter.desc.add.under", addKey));
      }

      details.add(builder.toString());
      if (addKey != null) {
        if (params.isMoveFromUnderAnotherRoot()) {
          details.add(getText("s.sync.filter.desc.add.moveForced.true", addKey));
        } else {
          details.add(getText("s.sync.filter.desc.add.moveForced.false"));
        }
      }
    }

    if (params.isRemove()) {
      // The "remove only under root" wording is used only when the root key resolved; otherwise
      // removal is described in general terms.
      if (params.isRemoveOnlyFromUnderAddRootIssue() && addKey != null) {
        details.add(getText("s.sync.filter.desc.remove.whereAdd", addKey));
      } else {
        details.add(getText("s.sync.filter.desc.remove"));
      }
      
      if (params.isRecheckSubtreeWhenParentCanBeRemoved()) {
        details.add(getText("s.sync.filter.desc.removeWithForceRecheck"));
      }
    }

    return details;
  }

  @Override
  @Nullable
  public Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException {
    Structure2xFilterSyncParams oldParams = SyncMigrationInternalUtil
      .restoreStructure2xParameters(params, Structure2xFilterSyncParams.class, myMigrationRenameMapSupplier);

    FilterSyncParamsBuilder builder = new FilterSyncParamsBuilder()
      .setFilterId(oldParams.getFilterId())
      .setJql(oldParams.getJql())
      .setAdd(oldParams.isAdd())
      .setRemove(oldParams.isRemove())
      .setAddRootIssue(oldParams.getAddRootIssue())
      .setRemoveOnlyFromUnderAddRootIssue(oldParams.isRemoveOnlyFromUnderAddRootIssue())
      .setRecheckSubtreeWhenParentCanBeRemoved(oldParams.isRecheckSubtreeWhenParentCanBeRemoved())
      .setMoveFromUnderAnotherRoot(oldParams.isMoveFromUnderAnotherRoot());

    return builder.build().toMap();
  }

  /**
   * Maps the old serialized class name to the stream descriptor of Structure12FilterSyncParams, so
   * old byte streams naming that class can still be read.
   */
  private static class RenameMapSupplier extends StrongLazyReference<Map<String, ObjectStreamClass>> {
    @Override
    protected Map<String, ObjectStreamClass> load() {
      return ImmutableMap.of(
        "com.almworks.jira.structure.ext.sync.filter.FilterSyncParams",
        ObjectStreamClass.lookup(Structure12FilterSyncParams.class));
    }
  }

  /**
   * State of a single run; sync0 fills the fields step by step for each attempt, and updateForest
   * applies what they hold.
   */
  private class Sync {
    private final SyncInstance myInstance;
    private final IncrementalSyncData mySyncData;
    private final SyncLogger myLog;
    private FilterSyncParams myParams;
    private long myStructureId;
    private final ForestSource myForestSource;
    private Query myQuery;
    private Forest myForest;
    private RowIssueCache myRowIssueCache;
    /**
     * Null when a root is configured but not in the forest (adding is then disabled), 0 for the
     * top level, otherwise the row id of the root.
     */
    @Nullable
    private Long myAddUnder;
    /**
     * Row after which moved and added rows are placed; null whenever myAddUnder is null.
     */
    @Nullable
    private Long myAddAfter;
    /**
     * Topmost rows whose whole subtrees are removed; null when there is nothing to remove.
     */
    private LongArray myRootsToRemove;
    private ItemForest myForestToAdd;
    /**
     * Rows that, with their subtrees, are moved under the root when a forced move applies.
     */
    private LongArray myRowsToMove;

    public Sync(SyncInstance instance, IncrementalSyncData jiraChanges, ForestSource forestSource) {
      myInstance = instance;
      mySyncData = jiraChanges;
      // isAutoSync reads mySyncData, so mySyncData has to be assigned before the logger is built.
      myLog = new SyncLogger(logger, instance, myStructureManager, myRowManager, isAutoSync());
      myForestSource = forestSource;
    }

    private boolean isAutoSync() {
      return mySyncData != null;
    }

    /**
     * A Return thrown anywhere in sync0 is logged and turned into a failure entry; the no-argument
     * check variant throws it with no message and no cause.
     */
    public SyncRunAuditEntry sync() {
      try {
        sync0();
        return success(Collections.emptyList());
      } catch (Return r) {
        myLog.warnException(r.getCause(), "failed to run:", r.getMessage());
        return failure(r.getCause(), r.getMessage());
      }
    }

    private void sync0() {
      myParams = getFilterSyncParams(myInstance.getParameters());
      // Requires at least one action and exactly one of a positive filter id or a non-null JQL;
      // filter id 5 together with JQL "x" fails the exclusive or.
      Return.check(myParams != null && (myParams.isAdd() || myParams.isRemove()) &&
        ((myParams.getFilterId() > 0) ^ (myParams.getJql() != null)));

      myStructureId = myInstance.getStructureId();
      // Edit permission is checked before any query is built or run.
      Return.check(verifyStructureEditPermissions(myStructureId, myLog));
      myQuery = getQuery();

      // Each attempt rereads the latest forest and recomputes everything; the result is applied
      // only if the version is still the same afterwards, otherwise the loop tries again.
      for (int i = 0; i < SYNC_ATTEMPTS; i++) {
        VersionedForest latest = myForestSource.getLatest();
        myForest = latest.getForest();
        // The row-to-issue cache is kept across attempts instead of being rebuilt.
        myRowIssueCache = myRowIssueCache != null ? myRowIssueCache : new RowIssueCache(myRowManager);

        Return.check(myForest != null, "forest is not available");
        updateUnderAndAfter();

        if (isAutoSync())
          doAutoSync();
        else
          doFullSync();

        if (latest.getVersion().equals(myForestSource.getLatest().getVersion())) {
          try {
            updateForest();
            return;
          } catch (StructureException e) {
            throw new Return(e, "update error");
          }
        }
      }

      // Reached only when the forest version changed during every attempt.
      throw new Return("can't synchronize");
    }

    // resync
    private void doFullSync() {
      if (!canUpdate())
        return;
      // The ordered list fixes the order of added rows, while the hash set serves the membership
      // checks.
      LongArray searchResultOrdered = getSearchResultOrdered();
      LongSet searchResult = LongOpenHashSet.createFrom(searchResultOrdered);
      if (canRemove())
        myRootsToRemove = getRootRowsToRemove(null, searchResult);
      if (canAdd())
        createForestForAddMove(searchResultOrdered, searchResult);
    }

    // autosync
    private void doAutoSync() {
      if (!canUpdate())
        return;
      // When removal rechecks subtrees, rows below a changed row that no longer matches must be
      // checked too, so the indices of changed rows are collected.
      boolean isAddingChildrenRequired = myParams.isRemove() && myParams.isRecheckSubtreeWhenParentCanBeRemoved();

      IntArray changedIndices = isAddingChildrenRequired ? new IntArray() : null;
      LongArray changedAndAncestorsIssues = getChangedIssuesAndAncestorsSorted(changedIndices);
      LongSet validIssues = getValidIssues(changedAndAncestorsIssues);
      LongList affectedIssues;
      if (isAddingChildrenRequired) {
        // indices were collected bottom-up; restore ascending order
        changedIndices.reverse();
        assert changedIndices.isSortedUnique();
        Pair<LongList,LongSet> affectedValid = addSubtreesOfPossibleRootsToRemove(changedAndAncestorsIssues, validIssues, changedIndices);
        affectedIssues = affectedValid.first();
        validIssues = affectedValid.second();
      } else {
        affectedIssues = changedAndAncestorsIssues;
      }
      if (canRemove()) {
        myRootsToRemove = getRootRowsToRemove(affectedIssues, validIssues);
        // With recheck on, only removal roots whose issue is among the changed issues or their
        // ancestors are kept; roots found only through the extra subtree issues are dropped.
        if (myRootsToRemove != null && isAddingChildrenRequired) {
          for (LongIterator ii : myRootsToRemove.write()) {
            long row = ii.value();
            long issueId = myRowIssueCache.getIssueId(row);
            if (issueId != 0 && changedAndAncestorsIssues.binarySearch(issueId) >= 0)
              continue;
            ii.remove();
          }
        }
      }
      if (canAdd()) {
        // Add candidates are the changed issues that match the query, kept in sorted order.
        LongList candidates = LongCollections.collectElements(mySyncData.getJiraChangedIssuesSorted(), validIssues, new LongArray());
        createForestForAddMove(candidates, LongListSet.setFromSortedUniqueList(candidates));
      }
    }

    private boolean canAdd() {
      // Adding requires a resolved place, so a root missing from the forest disables it.
      return myParams.isAdd() && myAddUnder != null; // only allow to add to a known place
    }

    private boolean canRemove() {
      // Removal limited to the root also requires the root to be resolved.
      return myParams.isRemove() && (!myParams.isRemoveOnlyFromUnderAddRootIssue() || myAddUnder != null);
    }

    private boolean canUpdate() {
      return canAdd() || canRemove();
    }

    /**
     * For each changed row, in ascending index order, whose issue no longer matches, collects the
     * issues of its whole subtree. With a row at index 3 whose subtree ends at 7, rows 3 to 6 are
     * collected and a changed index 5 is skipped. The new issues are merged into the sorted
     * changed list, and those that match are added to the valid set.
     */
    private Pair<LongList, LongSet> addSubtreesOfPossibleRootsToRemove(LongList changed, LongSet valid,
      IntList changedIndices)
    {
      LongArray extraCheck = new LongArray();
      int to = -1;
      for (IntIterator ii : changedIndices) {
        int from = ii.value();
        // Indices ascend, and `to` is the exclusive end of the last collected subtree. An index
        // below it lies inside that subtree, whose issues were already gathered.
        if (from < to)
          continue;
        long issue = myRowIssueCache.getIssueId(myForest.getRow(from));
        if (valid.contains(issue))
          continue;
        to = myForest.getSubtreeEnd(from);
        myRowIssueCache.collectIssueIds(myForest.getRows().iterator(from, to), extraCheck);
      }
      extraCheck.sortUnique();
      // remove everything that is already in changed
      extraCheck = new LongArray(new LongMinusIterator(extraCheck, changed));
      changed = new LongArray(new LongUnionIterator(extraCheck, changed));
      valid = LongCollections.union(valid, getValidIssues(extraCheck));
      return Pair.of(changed, valid);
    }

    private Query getQuery() {
      // A positive filter id takes precedence; otherwise non-blank JQL is parsed, and a parse
      // error becomes a Return.
      Query query = null;
      long filterId = myParams.getFilterId();
      String jqlQuery = myParams.getJql();
      if (filterId > 0) {
        SearchRequest request = FilterSynchronizer.this.getFilter(filterId);
        Return.check(request != null, "filter %d does not exist or is not available to %s", filterId,
          StructureUtil.username(StructureAuth.getUser()));
        query = request.getQuery();
      } else if (jqlQuery != null && !jqlQuery.trim().isEmpty()) {
        try {
          query = myJqlParser.parseQuery(jqlQuery);
        } catch (JqlParseException e) {
          throw new Return(e, "cannot parse JQL: %s", jqlQuery);
        }
      }

      Return.check(query != null, "no valid query");

      // When a configuration scope query exists, it is combined with the filter query through
      // Util.conjunction.
      Query scope = myHelper.getConfigurationScopeQuery();
      if (scope != null)
        query = Util.conjunction(query, scope);
      return query;
    }

    private void updateUnderAndAfter() {
      long issueId = myParams.getAddRootIssue();
      // Without adding or without a root, myAddUnder 0 stands for the top level and myAddAfter is
      // the result of getLastChildByIndex(-1).
      if (!myParams.isAdd() || issueId <= 0) {
        myAddUnder = 0L;
        myAddAfter = myForest.getLastChildByIndex(-1);
        return;
      }

      Return.check(myHelper.getIssueError(issueId, false) == null,
        () -> new Return("cannot add under %s: issue absent or unavailable", myLog.issue(issueId)));

      Integer rootIndex = getRootIndex(issueId);
      // A root missing from the forest only logs a warning; both fields become null, which
      // disables adding and root-limited removal without failing the run.
      if (rootIndex == null) {
        myLog.warn(String.format("cannot add under %s: issue is not in the forest", myLog.issue(issueId)));
        myAddAfter = null;
        myAddUnder = null;
      } else {
        myAddUnder = myForest.getRow(rootIndex);
        myAddAfter = myForest.getLastChildByIndex(rootIndex);
      }
    }

    @Nullable
    private Integer getRootIndex(long rootIssueId) {
      Integer bestIndex = null;
      int bestDepth = Integer.MAX_VALUE;
      if (rootIssueId == 0L) {
        return 0;
      }
      for (int i = 0; i < myForest.size(); i++) {
        final long rowId = myForest.getRow(i);
        final long issueId = myRowIssueCache.getIssueId(rowId);
        if (issueId == 0 || rootIssueId != issueId)
          continue;
        final int depth = myForest.getDepth(i);
        // we assume that the issue appears only once in the subtree (forest can be weird but still must be acyclic)
        boolean updateBest = bestIndex == null || depth < bestDepth;
        updateBest |= depth == bestDepth;
        if (updateBest) {
          assert bestIndex == null || depth == bestDepth ^ !(i < bestIndex);
          bestDepth = depth;
          bestIndex = i;
        }
      }

      return bestIndex;
    }

    private LongArray getSearchResultOrdered() {
      try {
        // The order of this result becomes the order of added rows.
        return myHelper.searchAndSortQuery(myQuery);
      } catch (SearchException e) {
        throw new Return(e, "error running query %s", myQuery);
      }
    }

    /**
     * Folds from the leaves upwards: a row whose issue changed returns true, and that value is
     * carried to every ancestor, whose issue id is recorded as a parent. A changed row that also
     * has a changed descendant is handled by the carry branch, so its index is not collected,
     * though its issue is already in the list. The result is the sorted, de-duplicated union.
     */
    private LongArray getChangedIssuesAndAncestorsSorted(@Nullable final IntCollector changedIndices) {
      final LongArray changed = new LongArray(mySyncData.getJiraChangedIssuesSorted());
      // doSync already guarantees a non-empty list of changed issues.
      Return.check(!changed.isEmpty());
      final LongArray parents = new LongArray();

      myForest.foldUpwards(new ForestParentChildrenClosure<Boolean, Boolean>() {
        @Override
        public Boolean combine(@NotNull ForestIterationControl fold, Boolean value, @Nullable Boolean carry) {
          // A row counts as affected when its own value or the carry from its children is true.
          return Boolean.TRUE.equals(value) || Boolean.TRUE.equals(carry);
        }

        @Override
        public Boolean visitRow(@NotNull ForestIterationControl fold, long row, @NotNull LongList children,
          @Nullable Boolean carry)
        {
          final long issueId = myRowIssueCache.getIssueId(row);
          if (Boolean.TRUE.equals(carry)) {
            if (issueId != 0)
              parents.add(issueId);
            return true;
          }
          if (issueId != 0 && changed.binarySearch(issueId) >= 0) {
            if (changedIndices != null)
              changedIndices.add(fold.getIndex());
            return true;
          }
          return false;
        }
      });
      changed.addAll(parents);
      changed.sortUnique();
      return changed;
    }

    private LongSet getValidIssues(LongList affected) {
      // Collects into a hash set those affected issues that match myQuery; a search failure is
      // turned into a Return.
      WritableLongSet checked = new LongOpenHashSet();
      try {
        myHelper.matchIssuesSorted(affected, myQuery, true, checked);
      } catch (SearchException e) {
        throw new Return(e, "error running query %s", myQuery);
      }
      return checked;
    }

    @Nullable
    private LongArray getRootRowsToRemove(@Nullable final LongList affectedSorted, final LongSet valid) {
      Forest scanned = myForest;
      if (myParams.isRemoveOnlyFromUnderAddRootIssue()) {
        if (myAddUnder == null)
          return null;
        // A positive root limits scanning to its subtree; 0 means the top level, so the whole
        // forest is scanned.
        if (myAddUnder > 0)
          scanned = myForest.subtree(myAddUnder);
      }
      final LongArray result = new LongArray();
      scanned.foldUpwards(new ForestParentChildrenListClosure<Boolean>() {
        @Override
        public Boolean visitRow(@NotNull ForestIterationControl fold, long row, @NotNull LongList children,
          @Nullable List<Boolean> carry)
        {
          assert carry == null ? children.isEmpty() : carry.size() == children.size() : children + " " + carry;
          boolean remove = true;
          long issueId = myRowIssueCache.getIssueId(row);
          // The root row itself is never removed, which also keeps each row above it.
          remove &= (myAddUnder == null || row != myAddUnder);
          remove &= issueId != 0;
          remove &= affectedSorted == null || affectedSorted.binarySearch(issueId) >= 0;
          remove &= !valid.contains(issueId);
          if (remove && carry != null) {
            for (Boolean b : carry) {
              if (!Boolean.TRUE.equals(b)) {
                remove = false;
                break;
              }
            }
          }
          if (remove) {
            if (fold.getDepth() == 0)
              result.add(row); // row is root
            return true;
          } else {
            if (carry != null) {
              final int n = carry.size();
              // Carry entry i pairs with child n-1-i, so children [a, b, c] with carry [true,
              // false, false] record c as a removal root.
              for (int i = 0; i < n; i++) {
                if (Boolean.TRUE.equals(carry.get(i))) {
                  result.add(children.get(n - i - 1));
                }
              }
            }
            return false;
          }
        }
      });
      return result.isEmpty() ? null : result;
    }

    private void createForestForAddMove(LongList candidates, final LongSet candidatesFilter) {
      // With a forced move, existing counts only the issues already under the root, so matching
      // issues elsewhere become move candidates.
      boolean forceMove = isMoveForced();
      int targetFrom = -1;
      int targetTo = -1;
      LongList rows;
      if (forceMove && myAddUnder != null) {
        targetFrom = myForest.indexOf(myAddUnder);
        Return.check(targetFrom >= 0,
          () -> new Return("very strange: row %s is not in the forest", myLog.issue(myAddUnder)));
        targetTo = myForest.getSubtreeEnd(targetFrom);
        rows = myForest.getRows().subList(targetFrom, targetTo);
      } else {
        rows = myForest.getRows();
      }
      final WritableLongSet existing =
        myRowIssueCache.collectIssueIds(rows.iterator(), new LongOpenHashSet(rows.size() + 1));
      LongOpenHashSet alreadyMovedRows = new LongOpenHashSet();
      if (forceMove) {
        myRowsToMove = new LongArray();
        // Scans rows outside the root's subtree, jumping over it; each matching row is moved with
        // its subtree, the scan skips that subtree, and its rows are marked so their issues are
        // not added again.
        for (int i = 0, size = myForest.size(); i < size; i++) {
          if (i == targetFrom) {
            i = targetTo - 1;
            continue;
          }

          final long issue = myRowIssueCache.getIssueId(myForest.getRow(i));
          if (candidatesFilter.contains(issue)) {
            myRowsToMove.add(myForest.getRow(i));
            final int k = myForest.getSubtreeEnd(i);
            alreadyMovedRows.addAll(myForest.getRows().subList(i, k));
            i = k - 1;
          }
        }
      }
      LongSet alreadyMovedIssues =
        myRowIssueCache.collectIssueIds(alreadyMovedRows.iterator(), new LongOpenHashSet(alreadyMovedRows.size() + 1));
      ItemForestBuilderImpl forestBuilder = new ItemForestBuilderImpl();
      // Each candidate not already present and not being moved is added as a flat row of issue
      // type, in candidate order.
      for (LongIterator it : candidates) {
        long issue = it.value();
        if (alreadyMovedIssues.contains(issue) || existing.contains(issue))
          continue;
        forestBuilder.nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-issue", issue));
      }
      myForestToAdd = forestBuilder.build();
    }

    private boolean isMoveForced() {
      // A forced move needs a real root row; a top-level target (0) never forces moves.
      return myAddUnder != null && myAddUnder > 0 && myParams.isMoveFromUnderAnotherRoot();
    }

    private void updateForest() throws StructureException {
      // Removal runs even when there is no place to add; moves come before adds so added rows can
      // follow the last moved row.
      if (myRootsToRemove != null)
        SyncUtil.remove(myForestSource, myRootsToRemove);
      if (myAddUnder == null)
        return;

      assert myAddAfter != null;
      if (myRowsToMove != null) {
        SyncUtil.move(myForestSource, myRowsToMove, myAddUnder, myAddAfter, null);
      }
      if (myForestToAdd != null) {
        // Added rows go after the last moved row, or after myAddAfter when nothing moved.
        long after = (myRowsToMove == null || myRowsToMove.isEmpty()) ? myAddAfter : myRowsToMove.getLast(0);
        SyncUtil.add(myForestSource, myForestToAdd, myAddUnder, after);
      }
    }
    
  }

  /**
   * Unchecked exception that ends a run early and carries the failure message and cause back to
   * sync().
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

    public static void check(boolean f) {
      if (!f)
        throw new Return();
    }

    public static void check(boolean f, String format, Object... args) {
      if (!f)
        throw new Return(format, args);
    }

    /**
     * The supplier builds the exception only on failure, so its message arguments, such as the
     * myLog.issue call, are computed only when they are needed.
     */
    public static void check(boolean f, Supplier<Return> returnSupplier) {
      if (!f)
        throw returnSupplier.get();
    }
  }
}
