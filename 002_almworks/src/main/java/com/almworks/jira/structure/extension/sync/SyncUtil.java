/*
 * Merges one row's subtree into another row of a structure forest and wraps the forest's move,
 * remove and add actions so that expected failures are logged rather than thrown. merge checks the
 * rows against the latest forest, then merge0 walks the donor's children. Children whose item
 * matches a child of the target are merged recursively, and the rest are moved under the target in
 * runs. A shared one-element success flag stops donor rows from being removed after any move
 * fails. The class also reads and validates a saved-filter id and a JQL query from request
 * parameters, reporting problems on a web action.
 */
package com.almworks.jira.structure.extension.sync;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntMinusIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.WritableLongLongMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrorCategory;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.action.ActionParameters;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.sync.util.HierarchyHelper;
import com.almworks.jira.structure.api.sync.util.SyncChangeListener;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseErrorMessages;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.query.Query;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SyncUtil {
  /**
   * No-op listener for callers that must pass a SyncChangeListener but do not react to inserts or
   * moves.
   */
  public static final SyncChangeListener DUMMY_LISTENER = new SyncChangeListener() {
    @Override
    public void onInsert(long parentRow, LongIterable addedIssues) {
    }

    @Override
    public void onMove(long parentRow, long issueId) {
    }
  };


  /**
   * Returns false with no change if either row is missing from the latest forest, or if the target
   * lies inside the donor's subtree. A targetRow of 0 merges into the top level, and its index is
   * -1. If mergedRows is given, each removed donor row is mapped to the row it was merged into.
   */
  public static boolean merge(ForestSource ufs, RowManager rowManager, long row, long targetRow, boolean followSymlinks, boolean removeRow, @Nullable WritableLongLongMap mergedRows) throws StructureException {
    if (row == targetRow)
      throw StructureErrors.INVALID_FOREST_OPERATION.forRow(row).withMessage("cannot merge row " + row + " into itself");

    Forest forest = ufs.getLatest().getForest();
    int rowIdx = forest.indexOf(row);
    int targetRowIdx = targetRow == 0L ? -1 : forest.indexOf(targetRow);
    if (rowIdx < 0 || (targetRow != 0L && targetRowIdx < 0)) {
      SyncLogger slog = SyncLogger.get();
      if (slog.getLogger().isDebugEnabled())
        slog.debug("skipping merge of", slog.row(row), "into", slog.row(targetRow), ": one of them is not in the current forest");
      return false;
    }

    if (targetRowIdx >= 0 && subtreeContains(forest, rowIdx, targetRowIdx)) {
      SyncLogger slog = SyncLogger.get();
      if (slog.isInfoEnabled())
        slog.info("skipping merge of", slog.row(row), "into", slog.row(targetRow), ": target row", targetRow, "is in the subtree of donor row", row);
      return false;
    }

    // The prefix is pushed only when debug is on and is popped in finally, so an exception from
    // merge0 cannot leave it on the logger.
    SyncLogger slogDebug = null;
    if (SyncLogger.isDebug()) {
      slogDebug = SyncLogger.get();
      slogDebug.debug("_merge_", slogDebug.row(row), "into", slogDebug.row(targetRow));
      slogDebug.pushPrefix("merge");
    }
    try {
      // The last argument is a one-element flag shared by the whole recursion; any failed move
      // sets it to false.
      merge0(ufs, forest, rowManager, row, rowIdx, targetRowIdx, rowIdx, followSymlinks, removeRow, mergedRows, new boolean[] {true});
    } finally {
      if (slogDebug != null) slogDebug.popPrefix();
    }
    return true;
  }

  /**
   * Uses the defaults: do not follow symlinks, remove the donor, and record no merged rows.
   */
  public static boolean merge(ForestSource ufs, RowManager rowManager, long row, long targetRow) throws StructureException {
    return merge(ufs, rowManager, row, targetRow, false, true, null);
  }

  public static boolean merge(ForestSource ufs, RowManager rowManager, long row, long targetRow, boolean followSymlinks) throws StructureException {
    return merge(ufs, rowManager, row, targetRow, followSymlinks, true, null);
  }

  /**
   * Relies on the forest being stored depth-first with depths. The subtree of idx is the run of
   * rows after it that are deeper than it. For example, with depths [0,1,2,0] and idx 0, indexes 1
   * and 2 are checked and the scan stops at 3.
   */
  private static boolean subtreeContains(Forest forest, int idx, int checkIdx) {
    int size = forest.size();
    int startDepth = forest.getDepth(idx++);
    for (; idx < size && forest.getDepth(idx) > startDepth; idx++) {
      if (idx == checkIdx)
        return true;
    }
    return false;
  }

  /**
   * rowIdx is the current donor. origDonorIdx stays the top-level donor through the recursion so
   * it is never matched as a target child.
   */
  private static void merge0(ForestSource ufs, Forest forest, RowManager rowManager, long row, int rowIdx, int targetRowIdx, int origDonorIdx, boolean followSymlinks, boolean removeRow, WritableLongLongMap mergedRows, boolean[] subtreeMergeSuccess) throws StructureException {
    long targetRow = targetRowIdx < 0 ? 0L : forest.getRow(targetRowIdx);
    IntIterator allTargetChildrenIdxIt = forest.getChildrenIndicesIterator(targetRowIdx);
    IntIterator targetChildrenIdxIt = allTargetChildrenIdxIt;
    if (targetChildrenIdxIt.hasNext())
      // do not consider the original donor row as a merge target
      targetChildrenIdxIt = new IntMinusIterator(allTargetChildrenIdxIt, new IntIterator.Single(origDonorIdx));
    Map<ItemIdentity, Integer> targetChildrenItemIdIndex = buildItemIdIndex(forest, rowManager, followSymlinks, targetChildrenIdxIt);
    // Building the index drains the underlying iterator, so its current value is the last target
    // child it reached, and moved rows are appended after it. If the target has no children,
    // nothing was read and the anchor is 0.
    long after = allTargetChildrenIdxIt.hasValue() ? forest.getRow(allTargetChildrenIdxIt.value()) : 0L;  

    LongArray childrenToMove = new LongArray();
    // Keeps the donor's child order. Pending unmatched children are moved before recursing into a
    // matching child, and the returned last moved row becomes the next anchor.
    for (IntIterator cii : forest.getChildrenIndicesIterator(rowIdx)) {
      int childRowIdx = cii.value();
      long childRow = forest.getRow(childRowIdx);
      ItemIdentity childItemId = getItemId(rowManager, childRow, followSymlinks);

      Integer targetChildIdx = targetChildrenItemIdIndex.get(childItemId);
      if (targetChildIdx != null) {
        if (!childrenToMove.isEmpty()) {
          after = move(ufs, childrenToMove, targetRow, after, subtreeMergeSuccess);
          childrenToMove.clear();
        }
        // Matched children are merged into the first target child with the same item, and they are
        // always removed afterwards, subject to the success flag.
        merge0(ufs, forest, rowManager, childRow, childRowIdx, targetChildIdx, origDonorIdx, followSymlinks, true, mergedRows, subtreeMergeSuccess);
      } else {
        childrenToMove.add(childRow);
      }
    }

    if (!childrenToMove.isEmpty())
      after = move(ufs, childrenToMove, targetRow, after, subtreeMergeSuccess);

    // If any move in this merge failed, the donor is kept, so its remaining children are not lost
    // with it.
    if (removeRow && subtreeMergeSuccess[0]) {
      remove(ufs, new LongList.Single(row));
      if (mergedRows != null) {
        mergedRows.put(row, targetRow);
      }
    }
  }


  /**
   * Same as the full move with invalidMoveExpected set to false.
   */
  public static long move(ForestSource ufs, LongList rows, long under, long after, boolean[] success) throws StructureException {
    return move(ufs, rows, under, after, false, success);
  }

  /**
   * Returns the last moved row on success, so a caller can chain moves. On a handled failure it
   * returns the unchanged anchor and clears success[0] when an array is given. Null or empty input
   * is a no-op that returns after.
   */
  public static long move(ForestSource ufs, @Nullable LongList rows, long under, long after, boolean invalidMoveExpected, boolean[] success) throws StructureException {
    if (rows == null || rows.isEmpty())
      return after;
    ForestAction.Move move = new ForestAction.Move(rows, under, after, 0L);

    try {
      ufs.apply(move, ActionParameters.IGNORE_MOVED_ROW_MISSING_MAP);
      if (SyncLogger.isDebug()) {
        SyncLogger slog = SyncLogger.get();
        slog.debug("_move_", slog.rows(rows), "under:", slog.row(under), "after:", slog.row(after));
      }

    } catch (StructureException e) {
      // Errors that appendStructureException does not handle are rethrown from here, and then the
      // success flag is left untouched.
      processMoveError(e, under, rows, after, invalidMoveExpected);
      if (success != null) success[0] = false;
      return after;
    }
    return rows.get(rows.size() - 1);
  }


  private static void processMoveError(StructureException exception, long targetRow, LongList rows, long after, boolean invalidMoveExpected)
    throws StructureException
  {
    SyncLogger slog = SyncLogger.get();
    StringBuilder errorMessage = new StringBuilder("could not move ");
    slog.appendRows(rows, errorMessage).append(" under ").append(slog.row(targetRow)).append(" after ").append(slog.row(after)).append(": ");
    // The info message is used only when the failure was expected, is an invalid forest operation,
    // and info logging is on. In every other case the error goes through the general path and is
    // logged as a warning.
    if (invalidMoveExpected && exception.getError().equals(StructureErrors.INVALID_FOREST_OPERATION) && slog.getLogger().isInfoEnabled())
      slog.info(errorMessage.append(exception.getProblemDetails()).append(". ")
        .append("Most likely, it is caused by previous changes made by this synchronizer; in that case, it is not a problem. ")
        .append("Another possible but unlikely reason: concurrent changes made by users. If it can be the case, please run a resync."));
    else {
      appendStructureException(exception, errorMessage);
      slog.warn(errorMessage.toString());
    }
  }

  /**
   * Errors for rows that are already missing are ignored by the action parameters. Other handled
   * errors are logged as warnings, and unhandled ones are rethrown.
   */
  public static void remove(ForestSource ufs, @Nullable LongList rows) throws StructureException {
    if (rows == null || rows.isEmpty())
      return;
    ForestAction.Remove remove = new ForestAction.Remove(rows);

    try {
      ufs.apply(remove, ActionParameters.IGNORE_REMOVED_ROW_MISSING_MAP);
      if (SyncLogger.isDebug())
        SyncLogger.get().debug("_remove_", SyncLogger.get().rows(rows));

    } catch (StructureException e) {
      SyncLogger slog = SyncLogger.get();
      StringBuilder errorMessage = new StringBuilder("could not remove ");
      slog.appendRows(rows, errorMessage).append(": ");
      processUpdateError(e, slog, errorMessage);
    }
  }


  /**
   * Places the fragment after the given row, with no before-row (0).
   */
  @Nullable
  public static LongLongMap add(ForestSource ufs, ItemForest fragment, long under, long after)
    throws StructureException
  {
    ForestAction.Add add = new ForestAction.Add(fragment, under, after, 0L);
    return add(ufs, add);
  }

  /**
   * Returns the map from the fragment's row ids to the rows actually created, or null when a
   * handled error was logged instead of thrown.
   */
  @Nullable
  public static LongLongMap add(ForestSource ufs, ForestAction.Add add)
    throws StructureException
  {
    try {
      ActionResult actionResult = ufs.apply(add, ActionParameters.IGNORE_ADD_AFTER_ROW_PROBLEMS_MAP);
      LongLongMap rowIdReplacements = actionResult.getRowIdReplacements();
      if (SyncLogger.isDebug()) {
        SyncLogger slog = SyncLogger.get();
        slog.debug("_add_", slog.itemForest(add.getFragment()), "under:", slog.row(add.getUnder()),
          "after:", slog.row(add.getAfter()), "before:", slog.row(add.getBefore()),
          "replacements:", rowIdReplacements);
      }
      return rowIdReplacements;
    } catch (StructureException e) {
      // The message names the before-row when one is set, otherwise the after-row, matching how
      // the action is placed.
      boolean before = add.getBefore() != 0L;
      SyncLogger slog = SyncLogger.get();
      StringBuilder errorMessage = new StringBuilder("could not add ");
      slog.appendItemForest(add.getFragment(), errorMessage)
        .append(" under ").append(slog.row(add.getUnder()))
        .append(before ? " before " : " after ").append(slog.row(before ? add.getBefore() : add.getAfter()))
        .append(": ");
      processUpdateError(e, slog, errorMessage);
      return null;
    }
  }

  /**
   * Reuses the caller's buffer: it is cleared, then filled with one issue item per id in order.
   * The replacement map from add is discarded.
   */
  public static void insert(ForestSource ufs, ItemForestBuffer addedForest, LongList issues, long under, long after) throws StructureException {
    addedForest.clear();
    for (LongIterator it : issues) addedForest.add(CoreIdentities.issue(it.value()));
    add(ufs, addedForest, under, after);
  }

  public static void processUpdateError(StructureException exception, SyncLogger slog, StringBuilder errorMessage) throws StructureException {
    appendStructureException(exception, errorMessage);
    slog.warn(errorMessage.toString());
  }
  /**
   * Adds a readable explanation for the error kinds that sync tolerates: not-found items, invalid
   * forest operations, the error with code 6014, an unavailable module, and parent-permission
   * prohibitions. Any other error is rethrown, which makes it fatal to the calling operation.
   */
  private static StringBuilder appendStructureException(StructureException se, StringBuilder errorMessage) throws StructureException {
    StructureError error = se.getError();
    if (error.is(StructureErrorCategory.NOT_FOUND)) {
      errorMessage.append("could not access item ").append(se.getItem());
      return errorMessage;
    }
    if (error == StructureErrors.INVALID_FOREST_OPERATION) {
      errorMessage.append(se.getProblemDetails())
        .append(se.getProblemDetails().endsWith(".") ? " " : ". ")
        .append("This might be a temporary problem caused by concurrent changes to this structure. ")
        .append("To remedy the situation, try running resync. If the problem persists, please contact Acme support: https://support.acme.example/help.");
    } else if (error.getCode() == 6014) {
      errorMessage.append(se.getProblemDetails())
        .append(". ")
        .append(" To remedy the situation, try running resync. If the problem persists, please contact Acme support: https://support.acme.example/help.");
    } else if (error.isOneOf(StructureErrors.UNAVAILABLE_MODULE, StructureErrors.FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS)) {
      errorMessage.append(se.getProblemDetails());
    } else
      throw se;
    return errorMessage;
  }

  /**
   * For example, children at indexes 3, 4 and 7 with items A, B and A map A to 3 and B to 4. This
   * means a donor child merges into the first matching target child.
   */
  private static Map<ItemIdentity, Integer> buildItemIdIndex(Forest forest, RowManager rowManager, boolean followSymlinks, IntIterator idxs) {
    if (!idxs.hasNext())
      return Collections.emptyMap();
    Map<ItemIdentity, Integer> firstRowIdxs = new HashMap<ItemIdentity, Integer>();
    for (IntIterator i : idxs) {
      // keep the first row found for each ItemIdentity, later duplicates must not replace it
      ItemIdentity itemId = getItemId(rowManager, forest.getRow(i.value()), followSymlinks);
      if (!firstRowIdxs.containsKey(itemId))
        firstRowIdxs.put(itemId, i.value());
    }
    return firstRowIdxs;
  }

  /**
   * If moveTo lies inside row's subtree, moveTo is moved under row's parent, directly after row.
   * The move is recorded in the helper so its view matches the forest, and the method returns
   * true. Otherwise nothing changes.
   */
  public static boolean resolveMoveIntoOwnSubtree(long moveTo, long row, HierarchyHelper hh, ForestSource ufs, @Nullable SyncLogger debugLog)
    throws StructureException
  {
    if (hh.isInSubtree(moveTo, row)) {
      long parentRow = hh.getParent(row);
      if (debugLog != null)
        debugLog.debug("moving parent", debugLog.row(moveTo), "out of child subtree", debugLog.row(row));
      // A null success array means a handled move failure is only logged here.
      move(ufs, new LongList.Single(moveTo), parentRow, row, null);
      hh.recordMove(moveTo, parentRow);
      return true;
    }
    return false;
  }

  @NotNull
  private static ItemIdentity getItemId(RowManager rowManager, long row, boolean followSymlinks) {
    ItemIdentity itemId = rowManager.getRow(row).getItemId();
    if (followSymlinks)
      while (CoreIdentities.isLoopMarker(itemId))
        itemId = rowManager.getRow(itemId.getLongId()).getItemId();
    return itemId;
  }

  /**
   * Accepts only a value that is entirely "filter-" followed by digits with a positive id. For
   * example, "filter-42" gives 42, while "42" or "filter-0" add the no-filter-id error and return
   * 0.
   */
  public static long getFilterId(@NotNull Map<String, ?> params, @NotNull String name, SearchRequestService searchService, JiraWebActionSupport action) {
    String sf = StructureUtil.getSingleParameter(params, name);
    if (sf != null) {
      Pattern filterPattern = Pattern.compile("filter-(\\d+)");
      Matcher m = filterPattern.matcher(sf);
      if (m.matches()) {
        long filterId = StructureUtil.lv(m.group(1), 0L);
        if (filterId > 0) {
          // Looks up the filter as the current user. Errors reported by the service are added to
          // the action and make the result 0.
          JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
          SearchRequest filter = searchService.getFilter(context, filterId);
          ErrorCollection ec = context.getErrorCollection();
          if (ec.hasAnyErrors()) {
            action.addError(name, StringUtils.join(ec.getErrorMessages(), "\n"));
            return 0L;
          }

          // A filter that was not found adds the bad-filter error, but the parsed id is still
          // returned.
          if (filter == null) {
            action.addError(name, action.getText("s.sync.error.bad-filter"));
          }

          return filterId;
        }
      }
    }
    action.addError(name, action.getText("s.sync.error.no-filter-id"));
    return 0L;
  }

  /**
   * Returns the trimmed JQL text, not the parsed Query. A blank value, a parse failure or a
   * validation error each add one error to the action and return null.
   */
  @Nullable
  public static String getJqlQuery(@NotNull Map<String, ?> params, @NotNull String name, StructurePluginHelper helper, JiraWebActionSupport action) {
    String jql = StructureUtil.getSingleParameter(params, name);
    if (StringUtils.isBlank(jql)) {
      action.addError(name, action.getText("s.sync.error.no-jql-query"));
      return null;
    }
    jql = jql.trim();

    Query query;
    try {
      query = helper.getJqlQueryParser().parseQuery(jql);
    } catch (JqlParseException e) {
      // Falls back to the generic parse error when the exception carries no specific message.
      JqlParseErrorMessage jpem = StructureUtil.nnv(e.getParseErrorMessage(), JqlParseErrorMessages.genericParseError());
      action.addError(name, jpem.getLocalizedErrorMessage(helper.getI18n()));
      return null;
    }

    // Validates as the current user, so the result depends on who is running the action.
    MessageSet errors = helper.validateQuery(StructureAuth.getUser(), query);
    if (errors.hasAnyErrors()) {
      action.addError(name, StringUtils.join(errors.getErrorMessages(), "\n"));
      return null;
    }
    return jql;
  }
}
