/*
 * Serves REST undo and redo of effect batches on a forest. Both endpoints share one path: the
 * request must carry a forest spec and is run as an async job through the job manager. The forest
 * source for that spec then applies the undo or redo, and its applied batches, problems and row id
 * replacements are copied into the response. Whatever the outcome, the response is then filled
 * with forest and item updates computed from the client's known versions, plus item types and
 * extension data. Usage statistics are recorded before and after the apply.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch;
import com.almworks.jira.structure.api.forest.action.EffectProblem;
import com.almworks.jira.structure.api.forest.action.StructureInteractionException;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.rest.effect.RestEffectBatch;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.forest.gfs.AbstractTransformingForestSource;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestEffectProblem;
import com.almworks.jira.structure.rest.v2.data.RestUndoRedoRequest;
import com.almworks.jira.structure.rest.v2.data.RestUndoRedoResponse;
import com.almworks.jira.structure.rest.v2.data.RestUpdateError;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;

@Path("/effect")
@Produces (MediaType.APPLICATION_JSON)
@Consumes (MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class EffectResource extends AbstractStructurePluginResource {
  private final ItemTypeRegistry myItemTypeRegistry;
  private final RowManager myRowManager;
  private final ForestService myForestService;
  private final ItemTracker myItemTracker;
  private final ExtensionService myExtensionService;
  private final StructureJobManager myJobManager;
  private final StructureStatisticsManager myStatisticsManager;

  public EffectResource(StructurePluginHelper helper, ItemTypeRegistry itemTypeRegistry, RowManager rowManager, ForestService forestService, ItemTracker itemTracker, ExtensionService extensionService, StructureJobManager jobManager, StructureStatisticsManager statisticsManager) {
    super(helper);
    myItemTypeRegistry = itemTypeRegistry;
    myRowManager = rowManager;
    myForestService = forestService;
    myItemTracker = itemTracker;
    myExtensionService = extensionService;
    myJobManager = jobManager;
    myStatisticsManager = statisticsManager;
  }

  // Undo and redo differ only in the flag passed to undoOrRedo, true here and false for redo
  // below; the request body and response shape are the same.
  @POST
  @Path("/undo")
  public RestUndoRedoResponse undo(RestUndoRedoRequest request) throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException {
    return undoOrRedo(request, true);
  }

  @POST
  @Path("/redo")
  public RestUndoRedoResponse redo(RestUndoRedoRequest request) throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException {
    return undoOrRedo(request, false);
  }

  private RestUndoRedoResponse undoOrRedo(RestUndoRedoRequest request, final boolean undo) throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException {
    // The work goes to async with the job manager and the name "generator". The anonymous request
    // first builds a callable from the request, and that callable then does the actual apply.
    return async(request, myJobManager, "generator", new AsyncAwareResource.AsyncRequest<RestUndoRedoRequest, RestUndoRedoResponse>(this) {
      @NotNull
      @Override
      public CallableE<RestUndoRedoResponse, ?> callable(@NotNull final RestUndoRedoRequest request) throws StructureException, InvalidDataException {
        // The forest spec is checked and converted while the callable is being built, so a missing
        // spec fails with InvalidDataException before undoOrRedo0 ever runs.
        if (request.forest == null || request.forest.spec == null)
          throw new InvalidDataException("Forest spec is required");
        final ForestSpec forestSpec = ForestSpec.fromRest(request.forest.spec);
        return new CallableE<RestUndoRedoResponse, Exception>() {
          @Override
          public RestUndoRedoResponse call() throws Exception {
            return EffectResource.this.undoOrRedo0(request, forestSpec, undo);
          }
        };
      }
    });
  }

  // Effect ids must be non-empty and the forest source must be an
  // AbstractTransformingForestSource, else InvalidDataException. A StructureException from the
  // apply does not escape: it is stored as updateError, and the rest of the response is still
  // built.
  private RestUndoRedoResponse undoOrRedo0(RestUndoRedoRequest request, ForestSpec forestSpec, boolean undo) throws StructureException, InvalidDataException {
    List<Long> batchIds = request.effectIds;
    if (batchIds == null || batchIds.isEmpty())
      throw new InvalidDataException("Effect IDs are required");
    RestUndoRedoResponse response = new RestUndoRedoResponse();
    // successfulActions is 1 on every path through this method, even when the apply fails and
    // updateError is set below.
    response.successfulActions = 1;
    response.effects = new ArrayList<RestEffectBatch>(batchIds.size());
    response.problems = new ArrayList<RestEffectProblem>();
    ForestSource forestSource = myForestService.getForestSource(forestSpec);
    if (!(forestSource instanceof AbstractTransformingForestSource))
      throw new InvalidDataException("This forest does not support undo/redo");
    // Statistics are recorded only after both checks pass, so rejected requests are not counted.
    myStatisticsManager.addUniqueUserCountAsync("activeUser");
    statRequest();
    try {
      // All requested batch ids go to the forest source in a single call, in the order the client
      // sent them.
      ActionResult result = ((AbstractTransformingForestSource) forestSource).applyUndoRedo(LongArray.create(batchIds), undo);
      for (AppliedEffectBatch batch : result.getAppliedEffects())
        response.effects.add(RestEffectBatch.fromAppliedBatch(batch));
      for (EffectProblem problem : result.getEffectProblems())
        response.problems.add(RestEffectProblem.fromEffectProblem(problem));
      // When the apply replaced row ids, the map is split into oldRowIds from its keys and
      // newRowIds from its values; with no map both fields stay unset.
      LongLongMap replacements = result.getRowIdReplacements();
      if (replacements != null) {
        response.oldRowIds = LongArray.copy(replacements.keysIterator()).toList();
        response.newRowIds = LongArray.copy(replacements.valuesIterator()).toList();
      }
    } catch (StructureException e) {
      // Interaction exceptions are asserted not to reach this point; any other StructureException
      // becomes the response's updateError instead of failing the request.
      assert !(e instanceof StructureInteractionException) : e;
      response.updateError = RestUpdateError.error(e);
    }
    // statResponse runs after the apply so it can tell success from error by updateError.
    statResponse(response);
    ItemSerializer serializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    // The forest update is taken from the version the client already has, so it covers the state
    // after the undo or redo; without a version no forestUpdates are sent.
    if (request.forest.version != null) {
      VersionedForestUpdate forestUpdate = (VersionedForestUpdate) forestSource.getUpdate(request.forest.version.toModel());
      response.forestUpdates = Collections.singletonList(serializer.buildForestUpdate(request.forest.spec, request.forest.version, forestUpdate));
    }
    // Item changes are likewise taken since the client's item version, and only when the request
    // carries items.
    if (request.items != null) {
      ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(request.items.version.toModel());
      response.itemsUpdate = serializer.buildItemsUpdate(itemsUpdate);
    }
    // Item types are flushed only after both updates have been built with this same serializer.
    response.itemTypes = serializer.flushItemTypes();
    response.extensionData = getExtensionData(myExtensionService, request.extensionRequests);
    return response;
  }

  private void statRequest() {
    myStatisticsManager.addTotalCountAndActiveUserAsync("undoRedo");
  }

  // Counts each call as an error or a success by updateError. A success is also counted under
  // undoRedo.success.effects when any effect in any returned batch is marked external.
  private void statResponse(RestUndoRedoResponse response) {
    if (response.updateError != null) {
      myStatisticsManager.addTotalCountAndActiveUserAsync("undoRedo.errors");
    } else {
      myStatisticsManager.addTotalCountAndActiveUserAsync("undoRedo.success");
      boolean external = response.effects != null &&
        response.effects.stream().flatMap(b -> b.effects.stream()).anyMatch(e -> e.external);
      if (external) {
        myStatisticsManager.addTotalCountAndActiveUserAsync("undoRedo.success.effects");
      }
    }
  }
}
