/*
 * Moves an issue's rank before or after a target issue through RankAPIAccessor. Each attempt,
 * successful or not, is recorded as an updateRank entry in a list the caller supplies, and the ids
 * of reordered issues go into a collector. The public moveRank reports failure in its entry and
 * its return value instead of throwing, and the entries carry the issue, the new neighbor, the
 * rank field and any old neighbors. The static undo reads such entries back, newest first, and
 * moves each issue next to its recorded old neighbor, building a new list of outcome entries.
 * isValid should be checked first, since the private move asserts a rank accessor.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongCollector;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

class RankActionApplier {
  /**
   * Type value that marks rank entries; undo skips entries of any other type.
   */
  static final String UPDATE_RANK_ACTION = "updateRank";

  private final StructurePluginHelper myHelper;
  private final SyncLogger myLog;
  @Nullable private final RankAPIAccessor myRankAccessor;
  @Nullable private final CustomField myRankField;
  /**
   * Rank field description put into every entry; undo reads its id to find the field again.
   */
  private final Map<String, Object> myRankFieldInfo;
  private final List<MapObject> myActions;
  private final LongCollector myChangedIssues;

  RankActionApplier(StructurePluginHelper helper, @Nullable SyncLogger log, @Nullable RankAPIAccessor rankAccessor, @Nullable CustomField rankField, List<MapObject> actions, LongCollector changedIssues) {
    myHelper = helper;
    myLog = log;
    myRankAccessor = rankAccessor;
    myRankField = rankField;
    myChangedIssues = changedIssues;
    // An empty map when there is no rank field, so this field is never null.
    if (rankField != null)
    myRankFieldInfo = SyncAuditLogHelper.customFieldInfo(rankField); else
      myRankFieldInfo = Collections.emptyMap();
    myActions = actions;
  }

  public boolean isValid() {
    return myRankField != null && myRankAccessor != null;
  }

  /**
   * Returns false when either issue can't be loaded or the move fails, and both cases still add an
   * entry; oldBefore and oldAfter are written only when positive and are what undo later moves
   * back to.
   */
  public boolean moveRank(long issue, long target, boolean moveAfter, long originalMoveAfter, long oldBefore, long oldAfter) {
    if (RanksOut.log.isDebugEnabled() && myLog != null)
      myLog.debug("!apply! => GH move", myLog.issue(issue), "after", myLog.issue(originalMoveAfter), moveAfter ? "DOWN-AFTER" : "UP-BEFORE", myLog.issue(target));
    Issue issueObj = myHelper.getIssue(issue);
    Issue targetObj = myHelper.getIssue(target);
    // The entry falls back to id-only info for an issue that could not be loaded.
    if (issueObj == null || targetObj == null) {
      Map<String, Object> issueInfo = issueObj == null ? SyncAuditLogHelper.issueInfo(issue, null) : SyncAuditLogHelper.issueInfo(issueObj);
      Map<String, Object> targetInfo = targetObj == null ? SyncAuditLogHelper.issueInfo(target, null) : SyncAuditLogHelper.issueInfo(targetObj);
      myActions.add(new MapObject(describeAction(issueInfo, targetInfo, moveAfter, oldBefore, oldAfter)
        .putAll(SyncAuditLogHelper.getFailureDescription("issueNotFound", null)).build()));
      return false;
    }
    boolean moveSuccess = moveRank(issueObj, targetObj, moveAfter);
    ImmutableMap.Builder<String, Object> action = describeAction(issueObj, targetObj, moveAfter, oldBefore, oldAfter);
    if (moveSuccess) {
      myActions.add(new MapObject(action.build()));
      // Both the moved issue and its target count as changed.
      myChangedIssues.add(issue);
      myChangedIssues.add(target);
    } else {
      if (myLog != null) myLog.warn("could not update rank for issue", myLog.issue(issueObj), "when synchronizing from structure");
      myActions.add(new MapObject(action.putAll(SyncAuditLogHelper.getFailureDescription("cannotUpdateRank", null)).build()));
    }
    return moveSuccess;
  }

  private boolean moveRank(Issue issueObj, Issue targetObj, boolean moveAfter) {
    // Callers must have checked isValid.
    assert myRankAccessor != null;
    return myRankAccessor.moveRank(myHelper, myRankField, issueObj, targetObj, moveAfter);
  }

  private ImmutableMap.Builder<String, Object> describeAction(Issue issue, Issue target, boolean moveAfter, long oldBefore, long oldAfter) {
    return describeAction(SyncAuditLogHelper.issueInfo(issue), SyncAuditLogHelper.issueInfo(target), moveAfter, oldBefore, oldAfter);
  }

  private ImmutableMap.Builder<String, Object> describeAction(Map<String, ?> issue, Map<String, ?> target, boolean moveAfter, long oldBefore, long oldAfter) {
    assert myRankField != null;
    ImmutableMap.Builder<String, Object> b = ImmutableMap.<String, Object>builder()
      .put("type", UPDATE_RANK_ACTION)
      .put("issue", issue)
      .put(moveAfter ? "newAfter" : "newBefore", target)
      .put("rankField", myRankFieldInfo);
    // Ids of zero or below mean no old neighbor and leave the key out, which undo then reads as 0.
    if (oldBefore > 0) b.put("oldBefore", SyncAuditLogHelper.issueInfo(myHelper.getIssue(oldBefore)));
    if (oldAfter > 0) b.put("oldAfter", SyncAuditLogHelper.issueInfo(myHelper.getIssue(oldAfter)));
    return b;
  }

  public static List<MapObject> undo(List<MapObject> actions,
    RankAPIAccessor rankAccessor, StructurePluginHelper helper, LongCollector reorderedIssues) {
    RankActionApplier applier = null;
    List<MapObject> resultActions = new ArrayList<MapObject>();
    // Walks from the end, so the latest moves are undone first and earlier positions are restored
    // step by step.
    ListIterator<MapObject> i = actions.listIterator(actions.size());
    while(i.hasPrevious()) {
      MapObject action = i.previous();
      if (action == null || !UPDATE_RANK_ACTION.equals(action.getString("type")))
        continue; // leave untouched
      long issue = action.traverse("issue").getLong("id"); // might be 0 if no such field
      long after = action.traverse("oldAfter").getLong("id");
      long before = action.traverse("oldBefore").getLong("id");
      long fieldId = action.traverse("rankField").getLong("id");
      // An entry with no issue, no old neighbor or no field id can't be undone; it is reported as
      // invalidAction and removed from the input.
      if (issue == 0 || (after == 0 && before == 0) || fieldId == 0) {
        resultActions.add(describeFail("invalidAction", "action", action));
        i.remove();
        continue;
      }
      // The applier is reused while consecutive entries use the same rank field and rebuilt
      // otherwise; it has no logger and writes into resultActions.
      if (applier == null || applier.myRankField == null || applier.myRankField.getIdAsLong() != fieldId) {
        CustomField rankField = helper.getCustomFieldManager().getCustomFieldObject(fieldId);
        // A field id that no longer resolves is reported and the loop moves on to the next entry.
        if (rankField == null) {
          resultActions.add(describeFail("rankFieldNotFound", "rankField", action.traverse("rankField")));
          continue;
        }
        applier = new RankActionApplier(helper, null, rankAccessor, rankField, resultActions, reorderedIssues);
      }
      undo(helper, applier, issue, after, before, resultActions);
      i.remove(); // we report this action as a fail, or we report this action as a move back, so it should not be
                  // further reported as part of untouched actions
    }
    return resultActions;
  }

  private static MapObject describeFail(String reason, String detailKey, Object detailDesc) {
    ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
    b.put("type", UPDATE_RANK_ACTION);
    // MapObject details are stored as their immutable map form.
    detailDesc = detailDesc instanceof MapObject ? ((MapObject)detailDesc).asImmutableMap() : detailDesc;
    b.put(detailKey, detailDesc);
    b.putAll(SyncAuditLogHelper.getFailureDescription(reason, null));
    return new MapObject(b.build());
  }

  private static void undo(StructurePluginHelper helper, RankActionApplier applier, long issue, long after, long before, List<MapObject> resultActions) {
    Issue issueObj = helper.getIssue(issue);
    if (issueObj == null) {
      resultActions.add(describeFail("cannotAccessIssue", "issue", SyncAuditLogHelper.issueInfo(issue, null)));
      return;
    }
    Issue targetObj = null;
    Boolean moveAfter = null;
    // Moving after the old after neighbor comes first; the old before neighbor is used only if
    // that one is absent or can't be loaded, e.g. after 5 not found and before 7 found moves the
    // issue before 7.
    if (after > 0) {
      moveAfter = true;
      targetObj = helper.getIssue(after);
    }
    if (before > 0 && targetObj == null) {
      moveAfter = false;
      targetObj = helper.getIssue(before);
    }
    if (targetObj == null) {
      resultActions.add(describeFail("cannotAccessTargetIssue", "target",
        ImmutableMap.of("before", SyncAuditLogHelper.issueInfo(before, null),
          "after", SyncAuditLogHelper.issueInfo(after, null))));
      return;
    }
    // Always set once targetObj is non-null.
    assert moveAfter != null;
    // The private overload is used, so undo records the failure entry itself when the move returns
    // false.
    boolean moveSuccess = applier.moveRank(issueObj, targetObj, moveAfter);
    if (!moveSuccess) {
      // Old neighbors are passed as 0, so undo entries carry none.
      resultActions.add(new MapObject(applier.describeAction(issueObj, targetObj, moveAfter, 0, 0)
        .putAll(SyncAuditLogHelper.getFailureDescription("cannotUpdateRank", null)).build()));
      return;
    }
    // The collector is the one undo gave the applier, reorderedIssues.
    applier.myChangedIssues.add(issue);
    applier.myChangedIssues.add(targetObj.getId());
    resultActions.add(new MapObject(applier.describeAction(issueObj, targetObj, moveAfter, 0, 0).build()));
  }
}
