/*
 * Serves POST /synchronizers/undo, which undoes recorded synchronizer actions group by group. The
 * request is passed to the inherited async helper along with the job manager. The helper's
 * callback only builds an Undo callable, and that callable does the work. Undo walks the action
 * groups and module keys from last to first. For each pair it looks up the synchronizer, parses
 * the group's JSON array into MapObjects, calls undo and writes the outcome to the sync audit log.
 * Failures become failure-description entries instead of exceptions, so each processed pair still
 * adds one result group.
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
import com.atlassian.fugue.Iterables;
import com.atlassian.fugue.Pair;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("/synchronizers")
public class SynchronizersResource extends AbstractStructurePluginResource {
  /**
   * Joins the string forms of the result MapObjects with a bare comma. Wrapping the joined text in
   * brackets then gives the text of a JSON array for one action group.
   */
  private static final Joiner COMPACT_COMMA_JOINER = Joiner.on(",");

  private final StructureJobManager myJobManager;
  private final SyncAuditLog mySyncAuditLog;
  private final ExtensionService myExtensionService;

  public SynchronizersResource(StructurePluginHelper helper,
    StructureJobManager jobManager, SyncAuditLog syncAuditLog, ExtensionService extensionService)
  {
    super(helper);
    myJobManager = jobManager;
    mySyncAuditLog = syncAuditLog;
    myExtensionService = extensionService;
  }

  @POST
  @Path("/undo")
  public RestSyncActions undo(RestSyncActions actions) throws StructureException, StructureJobException, InvalidDataException, ErrorResponseException {
    // The anonymous AsyncRequest's only job is to wrap the request body in an Undo. Running it is
    // left to the async helper and the job manager.
    return async(actions, myJobManager, "user", new AsyncAwareResource.AsyncRequest<RestSyncActions, RestSyncActions>(this) {
      @Override
      @NotNull
      public CallableE<RestSyncActions, ?> callable(@NotNull RestSyncActions actions) throws StructureException, InvalidDataException {
        return new Undo(actions);
      }
    });
  }

  /**
   * Declares RuntimeException as its checked type because call() catches every per-group failure
   * itself and never lets it escape.
   */
  private class Undo implements CallableE<RestSyncActions, RuntimeException> {
    private final RestSyncActions myActions;

    private Undo(@NotNull RestSyncActions actions) {
      myActions = actions;
    }

    @Override
    public RestSyncActions call() {
      final ExtensionService.StructureSynchronizers syncs = myExtensionService.getStructureSynchronizers();
      final RestSyncActions result = new RestSyncActions();
      // The module keys are collected in processing order, so result groups line up with them
      // because each input pair yields exactly one group.
      result.syncModuleKeys = new ArrayList<>();
      result.actionGroups = new ArrayList<>();
      final List<MapObject> curActions = new ArrayList<>();
      // Both lists are reversed before zipping, so the most recent group is undone first and each
      // group stays paired with its key. Example: groups [g1, g2] with keys [k1, k2] are processed
      // as (g2, k2) then (g1, k1), and the result keys come out as [k2, k1].
      for (Pair<String, String> jsonSync : Iterables.zip(
        Lists.reverse(myActions.actionGroups),
        Lists.reverse(myActions.syncModuleKeys)))
      {
        // The list is reused across iterations, so it must be emptied first. Otherwise the
        // previous group's actions would be sent to this synchronizer again.
        curActions.clear();
        final String syncModuleKey = jsonSync.right();
        result.syncModuleKeys.add(syncModuleKey);
        StructureSynchronizer sync = syncs.getSynchronizer(syncModuleKey);
        // A missing synchronizer also lands here, since instanceof is false for null. The group
        // then gets a single failure entry and its actions are never parsed.
        if (!(sync instanceof UndoingSynchronizer)) {
          ImmutableMap<String, Object> desc = ImmutableMap.<String, Object>builder()
            .put("syncModuleKey", syncModuleKey)
            .putAll(SyncAuditLogHelper.getFailureDescription("synchronizer is not an UndoingSynchronizer ", null))
            .build();
          result.actionGroups.add("[" + new MapObject(desc) + "]");
          continue;
        }
        try {
          // Malformed JSON, or an element that is not a JSON object, throws here and is turned
          // into a failure group by the catch below.
          final JSONArray curActionsArray = new JSONArray(jsonSync.left());
          for (int i = 0, iEnd = curActionsArray.length(); i < iEnd; i++) {
            JSONObject obj = curActionsArray.getJSONObject(i);
            curActions.add(new MapObject(obj));
          }
          // Errors thrown by the synchronizer's own undo are handled inside the helper, so this
          // catch mostly sees parsing and conversion failures.
          List<MapObject> curResult = undo((UndoingSynchronizer)sync, curActions);
          result.actionGroups.add("[" + COMPACT_COMMA_JOINER.join(curResult) + "]");
        } catch (Exception e) {
          ImmutableMap<String, Object> desc = ImmutableMap.<String, Object>builder()
            .put("syncModuleKey", syncModuleKey)
            .putAll(SyncAuditLogHelper.getFailureDescription(null, e))
            .build();
          result.actionGroups.add("[" + new MapObject(desc) + "]");
        }
      }
      return result;
    }

    /**
     * Calls the synchronizer's undo. If that throws, the result becomes one entry holding the
     * descriptor label and the failure description. The audit record is written whether undo
     * succeeded or failed. The same list is returned for the caller to join.
     */
    private List<MapObject> undo(UndoingSynchronizer sync, List<MapObject> curActions) {
      List<MapObject> resActions;
      try {
        resActions = sync.undo(curActions);
      } catch (Exception e) {
        resActions = Collections.singletonList(new MapObject(ImmutableMap.builder()
          .put("sync", sync.getDescriptor().getLabel())
          .putAll(SyncAuditLogHelper.getFailureDescription(null, e))
          .build()));
      }
      final ImmutableMap.Builder<String, Object> descBuilder = ImmutableMap.<String, Object>builder();
      descBuilder.put("action", "undo");
      // The audit description marks the entry as an undo and records the key of the user who ran
      // it.
      descBuilder.put("loggedInUserKey", StructureUtil.nn(StructureAuth.getUserKey()));
      final MapObject desc = new MapObject(descBuilder.build());
      mySyncAuditLog.recordActions(0, sync.getDescriptor().getCompleteKey(), 0, desc, resActions);
      return resActions;
    }
  }
}
