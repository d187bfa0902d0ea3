/*
 * Exposes a POST endpoint that undoes previously recorded synchronizer actions inside a job run
 * through the job manager. The request carries two parallel lists: synchronizer module keys, and
 * action groups where each group is a JSON array string. The job walks both lists from last to
 * first. For each pair it looks up the synchronizer, parses the group into MapObjects and asks the
 * synchronizer to undo them. Every outcome, including each failure, becomes one JSON-array string
 * in the response, lined up by position with its key. Each call that reaches a synchronizer's undo
 * is also written to the sync audit log.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.sync.UndoingSynchronizer;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestSyncActions;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.jetbrains.annotations.NotNull;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

@Path("/synchronizers")
public class SynchronizersResource extends AbstractStructurePluginResource {
  /**
   * Joins undo results with a bare comma, so a successful group serializes as "[a,b]" with no
   * spaces.
   */
  private static final Joiner COMPACT_COMMA_JOINER = Joiner.on(",");

  private final StructureJobManager myJobManager;
  private final SyncAuditLog mySyncAuditLog;
  private final ExtensionService myExtensionService;

  @Inject
  public SynchronizersResource(StructurePluginHelper helper, StructureJobManager jobManager, SyncAuditLog syncAuditLog,
    ExtensionService extensionService)
  {
    super(helper);
    myJobManager = jobManager;
    mySyncAuditLog = syncAuditLog;
    myExtensionService = extensionService;
  }

  @POST
  @Path("/undo")
  public RestSyncActions undo(RestSyncActions actions) throws StructureException, StructureJobException, InvalidDataException, ErrorResponseException {
    // The anonymous request only wraps the payload in an Undo callable; async decides how and when
    // that callable is run through the job manager.
    return async(actions, myJobManager, "user", new AsyncAwareResource.AsyncRequest<RestSyncActions, RestSyncActions>(this) {
      @Override
      @NotNull
      public CallableE<RestSyncActions, ?> callable(@NotNull RestSyncActions actions) throws StructureException, InvalidDataException {
        return new Undo(actions);
      }
    });
  }

  /**
   * Declared to throw only RuntimeException because call() catches per-group failures and turns
   * them into error entries in the result instead of propagating them.
   */
  private class Undo implements CallableE<RestSyncActions, RuntimeException> {
    private final RestSyncActions myActions;

    private Undo(RestSyncActions actions) {
      myActions = actions;
    }

    @Override
    public RestSyncActions call() {
      final ExtensionService.StructureSynchronizers syncs = myExtensionService.getStructureSynchronizers();

      RestSyncActions result = new RestSyncActions();
      // Keys are collected in processing order, so each entry lines up with its group in
      // actionGroups, which is built in reverse order.
      result.syncModuleKeys = new ArrayList<String>();
      result.actionGroups = new ArrayList<String>();
      List<MapObject> curActions = new ArrayList<MapObject>();
      // Both lists are reversed before being zipped by position, so they must be index-aligned on
      // input. For example, keys [a, b] with groups [g1, g2] are processed as (g2, b) then (g1,
      // a), giving result keys [b, a].
      for (Pair<String, String> jsonSync : Iterables.zip(Lists.reverse(myActions.actionGroups), Lists.reverse(myActions.syncModuleKeys))) {
        // The same list is reused for every group, so it must be emptied here or the previous
        // group's actions would be undone again.
        curActions.clear();
        String syncModuleKey = jsonSync.right();
        result.syncModuleKeys.add(syncModuleKey);
        StructureSynchronizer sync = syncs.getSynchronizer(syncModuleKey);
        // instanceof is also false for null, so an unknown module key gets the same failure entry
        // as a synchronizer that cannot undo.
        if (!(sync instanceof UndoingSynchronizer)) {
          ImmutableMap<String, Object> desc = ImmutableMap.<String, Object>builder()
            .put("syncModuleKey", syncModuleKey)
            .putAll(SyncAuditLogHelper.getFailureDescription("synchronizer is not an UndoingSynchronizer ", null)).build();
          // Wrapped in brackets so every entry, error or not, is a JSON array string like the
          // successful ones.
          result.actionGroups.add("[" + new MapObject(desc) + "]");
          continue;
        }
        try {
          // Malformed JSON throws here and lands in the catch below, so the synchronizer is never
          // called and nothing is written to the audit log for that group.
          JSONArray curActionsArray = new JSONArray(jsonSync.left());
          for (int i = 0, iEnd = curActionsArray.length(); i < iEnd; i++) {
            JSONObject obj = curActionsArray.getJSONObject(i);
            curActions.add(new MapObject(obj));
          }
          List<MapObject> curResult = undo((UndoingSynchronizer) sync, curActions);
          result.actionGroups.add("[" + COMPACT_COMMA_JOINER.join(curResult) + "]");
        } catch (Exception e) {
          ImmutableMap<String, Object> desc = ImmutableMap.<String, Object>builder()
            .put("syncModuleKey", syncModuleKey)
            .putAll(SyncAuditLogHelper.getFailureDescription(null, e)).build();
          result.actionGroups.add("[" + new MapObject(desc) + "]");
        }
      }
      return result;
    }

    /**
     * Any exception from the synchronizer's undo is turned into a one-element list describing the
     * failure under the synchronizer's label. The audit log and the response therefore always
     * receive a list.
     */
    private List<MapObject> undo(UndoingSynchronizer sync, List<MapObject> curActions) {
      List<MapObject> resActions;
      try {
        resActions = sync.undo(curActions);
      } catch (Exception e) {
        resActions = Collections.singletonList(new MapObject(ImmutableMap.builder()
          .put("sync", sync.getDescriptor().getLabel())
          .putAll(SyncAuditLogHelper.getFailureDescription(null, e)).build()));
      }
      ImmutableMap.Builder<String, Object> descBuilder = ImmutableMap.builder();
      descBuilder.put("action", "undo");
      descBuilder.put("loggedInUserKey", StructureUtil.nn(StructureAuth.getUserKey()));
      MapObject desc = new MapObject(descBuilder.build());
      // Records the result, or the failure entry, under the synchronizer's complete key, together
      // with the action name and the current user's key.
      mySyncAuditLog.recordActions(0, sync.getDescriptor().getCompleteKey(), 0, desc, resActions);
      return resActions;
    }
  }
}
