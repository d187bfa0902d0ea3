/*
 * REST endpoints that undo or redo previously applied effect batches on a forest. Both endpoints
 * go through undoOrRedo, which checks for a forest spec and then runs undoOrRedo0 as an async job.
 * undoOrRedo0 requires non-empty effect ids and a forest source that is an
 * AbstractTransformingForestSource. It applies the change and converts the applied batches,
 * problems and row id replacements into the response. A StructureException raised while applying
 * is reported in updateError rather than thrown, and the response still gets forest and item
 * updates since the client's versions, plus item types, extension data and usage statistics.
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
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;

@Path("/effect")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
@AnonymousSiteAccess
public class EffectResource extends AbstractStructurePluginResource {
  private final ItemTypeRegistry myItemTypeRegistry;
  private final RowManager myRowManager;
  private final ForestService myForestService;
  private final ItemTracker myItemTracker;
  private final ExtensionService myExtensionService;
  private final StructureJobManager myJobManager;
  private final StructureStatisticsManager myStatisticsManager;

  @Inject
  public EffectResource(StructurePluginHelper helper, ItemTypeRegistry itemTypeRegistry, RowManager rowManager,
    ForestService forestService, ItemTracker itemTracker, ExtensionService extensionService,
    StructureJobManager jobManager, StructureStatisticsManager statisticsManager)
  {
    super(helper);
    myItemTypeRegistry = itemTypeRegistry;
    myRowManager = rowManager;
    myForestService = forestService;
    myItemTracker = itemTracker;
    myExtensionService = extensionService;
    myJobManager = jobManager;
    myStatisticsManager = statisticsManager;
  }

  @Path("/undo")
  @POST
  public RestUndoRedoResponse undo(RestUndoRedoRequest request)
    throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException
  {
    return undoOrRedo(request, true);
  }

  @Path("/redo")
  @POST
  public RestUndoRedoResponse redo(RestUndoRedoRequest request)
    throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException
  {
    return undoOrRedo(request, false);
  }

  // The spec is checked and converted inside callable, before the returned task's call runs
  // undoOrRedo0.
  private RestUndoRedoResponse undoOrRedo(RestUndoRedoRequest request, final boolean undo)
    throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException
  {
    return async(request, myJobManager, "generator", new AsyncAwareResource.AsyncRequest<RestUndoRedoRequest, RestUndoRedoResponse>(this) {
      @Override
      @NotNull
      public CallableE<RestUndoRedoResponse, ?> callable(@NotNull final RestUndoRedoRequest request)
        throws StructureException, InvalidDataException
      {
        if (request.forest == null || request.forest.spec == null) {
          throw new InvalidDataException("Forest spec is required");
        }

        final ForestSpec forestSpec = ForestSpec.fromRest(request.forest.spec);

        return new CallableE<RestUndoRedoResponse, Exception>() {
          @Override
          public RestUndoRedoResponse call() throws Exception {
            return undoOrRedo0(request, forestSpec, undo);
          }
        };
      }
    });
  }

  // Invalid input throws InvalidDataException instead of filling updateError, and because these
  // checks come before the statistics calls, rejected requests are not counted.
  private RestUndoRedoResponse undoOrRedo0(RestUndoRedoRequest request, ForestSpec forestSpec, boolean undo)
    throws StructureException, InvalidDataException
  {
    List<Long> batchIds = request.effectIds;
    if (batchIds == null || batchIds.isEmpty())
      throw new InvalidDataException("Effect IDs are required");

    RestUndoRedoResponse response = new RestUndoRedoResponse();
    // successfulActions is set to 1 here and is not changed later, even when updateError is
    // filled.
    response.successfulActions = 1;
    response.effects = new ArrayList<>(batchIds.size());
    response.problems = new ArrayList<>();

    ForestSource forestSource = myForestService.getForestSource(forestSpec);
    if (!(forestSource instanceof AbstractTransformingForestSource))
      throw new InvalidDataException("This forest does not support undo/redo");

    myStatisticsManager.addUniqueUserCountAsync("activeUser");
    statRequest();
    try {
      // All requested batch ids go in one call, and the flag selects undo or redo.
      ActionResult result = ((AbstractTransformingForestSource) forestSource).applyUndoRedo(LongArray.create(batchIds), undo);

      for (AppliedEffectBatch batch : result.getAppliedEffects())
        response.effects.add(RestEffectBatch.fromAppliedBatch(batch));

      for (EffectProblem problem : result.getEffectProblems())
        response.problems.add(RestEffectProblem.fromEffectProblem(problem));

      // Old row ids come from the map's keys and new ids from its values; both fields stay null
      // when no replacements are reported.
      LongLongMap replacements = result.getRowIdReplacements();
      if (replacements != null) {
        response.oldRowIds = LongArray.copy(replacements.keysIterator()).toList();
        response.newRowIds = LongArray.copy(replacements.valuesIterator()).toList();
      }

    } catch (StructureException e) {
      // An interaction exception is not expected here, and the assertion only checks that when
      // assertions are enabled. Any StructureException becomes updateError so that the client
      // still receives forest and item updates below.
      assert !((Object) e instanceof StructureInteractionException) : e;
      response.updateError = RestUpdateError.error(e);
    }

    // Statistics are recorded before the updates are built, so they reflect only the outcome of
    // the undo or redo.
    statResponse(response);

    ItemSerializer serializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    // request.forest is non-null here because callable rejected requests without it; a forest
    // update is sent only when the client supplied its version.
    if (request.forest.version != null) {
      VersionedForestUpdate forestUpdate = forestSource.getUpdate(request.forest.version.toModel());
      response.forestUpdates = Collections.singletonList(
        serializer.buildForestUpdate(request.forest.spec, request.forest.version, forestUpdate));
    }

    if (request.items != null) {
      // When items is given, its version must be set, because it is dereferenced without a check.
      ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(request.items.version.toModel());
      response.itemsUpdate = serializer.buildItemsUpdate(itemsUpdate);
    }
    // Flushed after both updates are built so that it covers item types met in either of them.
    response.itemTypes = serializer.flushItemTypes();

    response.extensionData = getExtensionData(myExtensionService, request.extensionRequests);

    return response;
  }

  private void statRequest() {
    myStatisticsManager.addTotalCountAndActiveUserAsync("undoRedo");
  }

  // Counts each request as an error or a success. A success is also counted under the effects key
  // when any effect in any returned batch is marked external.
  private void statResponse(RestUndoRedoResponse response) {
    if (response.updateError != null) {
      myStatisticsManager.addTotalCountAndActiveUserAsync("undoRedo.errors");
    } else {
      myStatisticsManager.addTotalCountAndActiveUserAsync("undoRedo.success");
      boolean external = response.effects != null && response.effects.stream()
        .flatMap(b -> b.effects.stream())
        .anyMatch(e -> e.external);
      if (external)
        myStatisticsManager.addTotalCountAndActiveUserAsync("undoRedo.success.effects");
    }
  }
}
