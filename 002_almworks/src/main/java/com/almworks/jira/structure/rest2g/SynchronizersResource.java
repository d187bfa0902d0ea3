/*
 * Provides one POST endpoint that undoes synchronizer actions as an asynchronous job run through
 * the superclass's async helper and the job manager. The request holds parallel lists of action
 * groups, each a JSON array string, and the module keys of the synchronizers that produced them.
 * Undo.call walks the pairs from last to first, resolves each synchronizer, parses the group into
 * MapObjects and undoes it. Every undo attempt is written to the sync audit log, and each group
 * yields one JSON array string in the response, either the undo output or a failure description,
 * so one failing group does not stop the rest.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.api2g.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api2g.sync.UndoingSynchronizer;
import com.almworks.jira.structure.rest.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest2g.data.RestSyncActions;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.MapObject;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.fugue.Iterables;
import com.atlassian.fugue.Pair;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.jetbrains.annotations.NotNull;

@Path("/synchronizers")
public class SynchronizersResource extends AbstractStructurePluginResource {
  /**
   * Joins the string forms of MapObjects with bare commas to build a JSON array body.
   */
  private static final Joiner COMPACT_COMMA_JOINER = Joiner.on(",");
  private final StructureJobManager myJobManager;
  private final SyncAuditLog mySyncAuditLog;
  private final ExtensionService myExtensionService;

  public SynchronizersResource(StructurePluginHelper helper, StructureJobManager jobManager,
    SyncAuditLog syncAuditLog, ExtensionService extensionService)
  {
    super(helper);
    myJobManager = jobManager;
    mySyncAuditLog = syncAuditLog;
    myExtensionService = extensionService;
  }

  @POST
  @Path("/undo")
  public RestSyncActions undo(RestSyncActions actions)
    throws StructureException, StructureJobException, InvalidDataException, ErrorResponseException
  {
    // The factory only wraps the request in an Undo; the work happens when the async helper runs
    // its call method.
    return async(actions, myJobManager, "user", new AsyncRequest<RestSyncActions, RestSyncActions>() {
      @NotNull
      public CallableE<RestSyncActions, ?> callable(@NotNull RestSyncActions actions)
        throws StructureException, InvalidDataException
      {
        return new Undo(actions);
      }
    });
  }

  private class Undo implements CallableE<RestSyncActions,RuntimeException> {
    private final RestSyncActions myActions;

    private Undo(RestSyncActions actions) {
      myActions = actions;
    }

    /**
     * Result groups are in reverse order of the request: the last group is undone first. Every
     * processed group yields one result entry, either the undo output or a failure description.
     * zip stops at the shorter list, so extra entries are ignored, and syncModuleKeys is reversed
     * to match.
     */
    public RestSyncActions call() {
      ExtensionService.StructureSynchronizers syncs = myExtensionService.getStructureSynchronizers();
      RestSyncActions result = new RestSyncActions();
      // Lists.reverse returns a view, so it is copied into a new list for the response.
      result.syncModuleKeys = new ArrayList<String>(Lists.reverse(myActions.syncModuleKeys));
      result.actionGroups = new ArrayList<String>();
      // One buffer is reused for every group and cleared at the start of each iteration.
      final List<MapObject> curActions = new ArrayList<MapObject>();
      for (Pair<String, String> jsonSync : Iterables.zip(Lists.reverse(myActions.actionGroups),
        Lists.reverse(myActions.syncModuleKeys)))
      {
        curActions.clear();
        String syncModuleKey = jsonSync.right();
        StructureSynchronizer sync = syncs.getSynchronizer(syncModuleKey);
        // The failure branch is taken both for a synchronizer that cannot undo and for a key that
        // resolves to nothing.
        if (sync instanceof UndoingSynchronizer) {
          try {
            // A malformed group throws here and is caught below, turning into a failure entry for
            // this group only.
            JSONArray curActionsArray = new JSONArray(jsonSync.left());
            int iEnd = curActionsArray.length();
            for (int i = 0; i < iEnd; ++i) {
              JSONObject obj = curActionsArray.getJSONObject(i);
              curActions.add(new MapObject(obj));
            }
            List<MapObject> curResult = undo((UndoingSynchronizer) sync, curActions);
            // Example: two result objects a and b give the entry "[a,b]".
            result.actionGroups.add("[" + COMPACT_COMMA_JOINER.join(curResult) + "]");
          } catch (Exception e) {
            ImmutableMap<String, Object> desc = ImmutableMap.<String,Object>builder()
              .put("syncModuleKey", syncModuleKey)
              .putAll(SyncAuditLogHelper.getFailureDescription(null, e))
              .build();
            result.actionGroups.add("[" + new MapObject(desc) + "]");
          }
        } else {
          ImmutableMap<String, Object> desc = ImmutableMap.<String,Object>builder()
            .put("syncModuleKey", syncModuleKey)
            .putAll(SyncAuditLogHelper.getFailureDescription("synchronizer is not an UndoingSynchronizer ", null))
            .build();
          result.actionGroups.add("[" + new MapObject(desc) + "]");
        }
      }
      return result;
    }

    private List<MapObject> undo(UndoingSynchronizer sync, List<MapObject> curActions) {
      List<MapObject> resActions;
      // An exception from the synchronizer becomes a single failure entry, so the audit record
      // below is still written and the group still gets a result.
      try {
        resActions = sync.undo(curActions);
      } catch (Exception e) {
        resActions = Collections.singletonList(new MapObject(ImmutableMap.<String, Object>builder()
          .put("sync", sync.getDescriptor().getLabel())
          .putAll(SyncAuditLogHelper.getFailureDescription(null, e))
          .build()));
      }
      ImmutableMap.Builder<String, Object> descBuilder = ImmutableMap.builder();
      descBuilder.put("action", "undo");
      // ImmutableMap rejects null values, so the user key goes through StructureUtil.nn first.
      descBuilder.put("loggedInUserKey", StructureUtil.nn(StructureAuth.getUserKey()));
      MapObject desc = new MapObject(descBuilder.build());
      // The record is written after every attempt, successful or failed, with the undo description
      // and the resulting actions.
      mySyncAuditLog.recordActions(0, sync.getDescriptor().getCompleteKey(), 0, desc, resActions);
      return resActions;
    }
  }
}
