/*
 * Applies rank moves through RankAPIAccessor, records each as an updateRank action map, and
 * replays such records backwards to undo them. A move resolves both issue ids and calls the rank
 * service. It then appends a success or failure action to the caller's action list and, on
 * success, adds both ids to the changed-issue collector. Each record holds the moved issue, its
 * new neighbour and, when known, its old neighbours oldBefore and oldAfter; undo reads those back
 * and ranks the issue next to an old neighbour. The instance methods need isValid to hold, as the
 * field and accessor are checked only by asserts.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.integers.LongCollector;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.util.MapObject;
import com.almworks.jira.structure.util.SyncLogger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api2g.sync.SyncAuditLogHelper.getFailureDescription;
import static com.almworks.jira.structure.api2g.sync.SyncAuditLogHelper.issueInfo;
import static com.google.common.collect.ImmutableMap.of;

class RankActionApplier {
  /**
   * Type value that marks rank actions; undo skips any action without it.
   */
  static final String UPDATE_RANK_ACTION = "updateRank";

  private final StructurePluginHelper myHelper;
  private final SyncLogger myLog;
  @Nullable
  private final RankAPIAccessor myRankAccessor;

  @Nullable
  private final CustomField myRankField;
  /**
   * Audit description of the rank field, stored in every action; empty when there is no field.
   */
  private final Map<String, Object> myRankFieldInfo;

  /**
   * Caller's list; this class only appends action records to it.
   */
  private final List<MapObject> myActions;
  private final LongCollector myChangedIssues;

  RankActionApplier(StructurePluginHelper helper, @Nullable SyncLogger log, @Nullable RankAPIAccessor rankAccessor,
    @Nullable CustomField rankField, List<MapObject> actions, LongCollector changedIssues)
  {
    myHelper = helper;
    myLog = log;
    myRankAccessor = rankAccessor;
    myRankField = rankField;
    myChangedIssues = changedIssues;
    if (rankField != null)
      myRankFieldInfo = SyncAuditLogHelper.customFieldInfo(rankField);
    else
      myRankFieldInfo = Collections.emptyMap();
    myActions = actions;
  }

  /**
   * moveRank and describeAction depend on this and only assert it.
   */
  public boolean isValid() {
    return myRankField != null && myRankAccessor != null;
  }

  public boolean moveRank(long issue, long target, boolean moveAfter, long originalMoveAfter, long oldBefore, long oldAfter) {
    // The original moveAfter id appears only in this debug line.
    if (RanksOut.log.isDebugEnabled() && myLog != null) {
      myLog.debug("!apply! => GH move", myLog.issue(issue), "after", myLog.issue(originalMoveAfter), (moveAfter ? "DOWN-AFTER" : "UP-BEFORE"), myLog.issue(target));
    }
    MutableIssue issueObj = myHelper.getIssue(issue);
    MutableIssue targetObj = myHelper.getIssue(target);
    // Both issues must resolve; otherwise nothing is moved and an issueNotFound action records the
    // ids.
    if (issueObj != null && targetObj != null) {
      boolean moveSuccess = moveRank(issueObj, targetObj, moveAfter);

      ImmutableMap.Builder<String, Object> action = describeAction(issueObj, targetObj, moveAfter, oldBefore, oldAfter);
      // On success both the moved issue and its target are reported as changed.
      if (moveSuccess) {
        myActions.add(new MapObject(action.build()));
        myChangedIssues.add(issue);
        myChangedIssues.add(target);
      } else {
        if (myLog != null) myLog.warn("could not update rank for issue", myLog.issue(issueObj), "when synchronizing from structure");
        myActions.add(new MapObject(action.putAll(getFailureDescription("cannotUpdateRank", null)).build()));
      }

      return moveSuccess;
    } else {
      // A missing issue is described from its bare id.
      Map<String, Object> issueInfo = issueObj == null ? issueInfo(issue, null) : issueInfo(issueObj);
      Map<String, Object> targetInfo = targetObj == null ? issueInfo(target, null) : issueInfo(targetObj);
      myActions.add(new MapObject(describeAction(issueInfo, targetInfo, moveAfter, oldBefore, oldAfter).putAll(getFailureDescription("issueNotFound", null)).build()));
      return false;
    }
  }

  private boolean moveRank(Issue issueObj, Issue targetObj, boolean moveAfter) {
    assert myRankAccessor != null;
    return myRankAccessor.moveRank(myHelper.getUser(), myRankField, issueObj, targetObj, moveAfter);
  }

  private ImmutableMap.Builder<String, Object> describeAction(Issue issue, Issue target, boolean moveAfter, long oldBefore, long oldAfter) {
    return describeAction(issueInfo(issue), issueInfo(target), moveAfter, oldBefore, oldAfter);
  }

  private ImmutableMap.Builder<String, Object> describeAction(Map<String, ?> issue, Map<String, ?> target, boolean moveAfter, long oldBefore, long oldAfter) {
    assert myRankField != null;
    // The key names the direction: newAfter when the issue was ranked after the target, newBefore
    // when before it.
    ImmutableMap.Builder<String, Object> b = ImmutableMap.<String, Object>builder()
      .put("type", UPDATE_RANK_ACTION)
      .put("issue", issue)
      .put(moveAfter ? "newAfter" : "newBefore", target)
      .put("rankField", myRankFieldInfo);
    // Only positive ids are stored, so undo later reads 0 for an unknown neighbour.
    if (oldBefore > 0) b.put("oldBefore", issueInfo(myHelper.getIssue(oldBefore)));
    if (oldAfter > 0) b.put("oldAfter", issueInfo(myHelper.getIssue(oldAfter)));
    return b;
  }

  public static List<MapObject> undo(List<MapObject> actions, RankAPIAccessor rankAccessor, StructurePluginHelper helper, LongCollector reorderedIssues) {
    RankActionApplier applier = null;
    final List<MapObject> resultActions = new ArrayList<MapObject>();
    // Walked from the end, so the latest move is undone first, against the state the next move
    // left.
    ListIterator<MapObject> actionIterator = actions.listIterator(actions.size());
    while (actionIterator.hasPrevious()) {
      MapObject action = actionIterator.previous();
      // Non-rank actions are skipped and stay in the input list.
      if (action == null || !UPDATE_RANK_ACTION.equals(action.getString("type"))) continue;

      long issue = action.traverse("issue").getLong("id");
      long after = action.traverse("oldAfter").getLong("id");
      long before = action.traverse("oldBefore").getLong("id");
      long fieldId = action.traverse("rankField").getLong("id");
      // Records with no issue, no old neighbour or no field cannot be undone; they are reported
      // and removed from the input.
      if (issue == 0 || (after == 0 && before == 0) || fieldId == 0) {
        resultActions.add(describeFail("invalidAction", "action", action));
        actionIterator.remove();
        continue;
      }
      // The applier is reused while consecutive actions share a field id and rebuilt when the id
      // changes; its action list is resultActions, so undo records land in the result.
      if (applier == null || applier.myRankField == null || applier.myRankField.getIdAsLong() != fieldId) {
        CustomField rankField = helper.getCustomFieldManager().getCustomFieldObject(fieldId);
        if (rankField == null) {
          resultActions.add(describeFail("rankFieldNotFound", "rankField", action.traverse("rankField")));
          // Such actions stay in the input list, so after the call it holds only these and the
          // non-rank actions.
          continue;
        }
        applier = new RankActionApplier(helper, null, rankAccessor, rankField, resultActions, reorderedIssues);
      }
      undo(helper, applier, issue, after, before, resultActions);
      actionIterator.remove();
    }
    return resultActions;
  }

  private static MapObject describeFail(String reason, String detailKey, Object detailDesc) {
    ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
    b.put("type", UPDATE_RANK_ACTION);
    // MapObject details are unwrapped to a plain immutable map before being stored.
    detailDesc = detailDesc instanceof MapObject ? ((MapObject) detailDesc).asImmutableMap() : detailDesc;
    b.put(detailKey, detailDesc);
    b.putAll(getFailureDescription(reason, null));
    return new MapObject(b.build());
  }

  private static void undo(StructurePluginHelper helper, RankActionApplier applier, long issue, long after, long before, List<MapObject> resultActions) {
    Issue issueObj = helper.getIssue(issue);
    if (issueObj == null) {
      resultActions.add(describeFail("cannotAccessIssue", "issue", issueInfo(issue, null)));
      return;
    }
    Issue targetObj = null;
    Boolean moveAfter = null;
    // oldAfter is preferred and the issue is ranked after it. Example: after = 0 and before = 42
    // gives a move before issue 42; if the oldAfter issue cannot be loaded, oldBefore is tried.
    if (after > 0) {
      moveAfter = true;
      targetObj = helper.getIssue(after);
    }
    if (before > 0 && targetObj == null) {
      moveAfter = false;
      targetObj = helper.getIssue(before);
    }
    if (targetObj == null) {
      resultActions.add(describeFail("cannotAccessTargetIssue", "target", of("before", issueInfo(before, null), "after", issueInfo(after, null))));
    } else {
      assert moveAfter != null;
      // Calls the private overload directly, so the public moveRank's logging and action recording
      // are skipped; the record is built below instead.
      boolean moveSuccess = applier.moveRank(issueObj, targetObj, moveAfter);
      if (moveSuccess) {
        applier.myChangedIssues.add(issue);
        applier.myChangedIssues.add(targetObj.getId());
      }
      // Zero neighbours are passed, so the undo record itself carries no oldBefore or oldAfter and
      // cannot be undone again. A move the rank service rejected is recorded as a failure.
      ImmutableMap.Builder<String, Object> undone = applier.describeAction(issueObj, targetObj, moveAfter, 0, 0);
      if (!moveSuccess) undone.putAll(getFailureDescription("cannotUpdateRank", null));
      resultActions.add(new MapObject(undone.build()));
    }
  }
}
