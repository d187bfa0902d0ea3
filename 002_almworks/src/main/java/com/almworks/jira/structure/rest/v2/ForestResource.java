/*
 * Serves forests over REST: it returns the latest version of a forest, and it applies a batch of
 * add, copy, move and remove actions to forests. updateForest checks the request and passes it to
 * the async helper with the job manager. That helper's callable builds an UpdateForest, whose
 * call() runs each action through UpdateStep objects: an optional dry-run and real removal from a
 * cut source, the main change, and an optional clipboard clear. call() stops at the first failed
 * step. UpdateForest collects forest updates, effect batches, problems, row id replacements and
 * the error across actions, and turns them into one RestUpdateResponse.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.AppliedEffect;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch;
import com.almworks.jira.structure.api.forest.action.EffectProblem;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.action.Interaction;
import com.almworks.jira.structure.api.forest.action.StructureInteractionException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.api.rest.effect.RestEffectBatch;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.ItemDisplayable;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.ClipboardManager;
import com.almworks.jira.structure.forest.action.ActionResults;
import com.almworks.jira.structure.forest.gfs.AbstractTransformingForestSource;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestAction;
import com.almworks.jira.structure.rest.v2.data.RestEffectProblem;
import com.almworks.jira.structure.rest.v2.data.RestForestResponse;
import com.almworks.jira.structure.rest.v2.data.RestInteraction;
import com.almworks.jira.structure.rest.v2.data.RestUpdateError;
import com.almworks.jira.structure.rest.v2.data.RestUpdateRequest;
import com.almworks.jira.structure.rest.v2.data.RestUpdateResponse;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.almworks.structure.commons.rest.RestForestUpdate;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("/forest")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class ForestResource extends AbstractStructurePluginResource {
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ClipboardManager myClipboardManager;
  private final StructureAttributeService myAttributeService;
  private final ExtensionService myExtensionService;
  private final StructureJobManager myJobManager;
  private final StructureStatisticsManager myStatisticsManager;
  private final ItemResolver myItemResolver;

  // Injected per request by JAX-RS. It is read only in updateForest, to build the clipboard spec
  // from the HTTP session id.
  @Context
  private HttpServletRequest myHttpRequest;

  public ForestResource(StructurePluginHelper helper, ItemResolver itemResolver, ForestService forestService,
      RowManager rowManager, ItemTypeRegistry itemTypeRegistry,
      ClipboardManager clipboardManager, StructureAttributeService attributeService,
      ExtensionService extensionService, StructureJobManager jobManager,
      StructureStatisticsManager statisticsManager)
  {
    super(helper);
    myForestService = forestService;
    myRowManager = rowManager;
    myItemTypeRegistry = itemTypeRegistry;
    myClipboardManager = clipboardManager;
    myAttributeService = attributeService;
    myExtensionService = extensionService;
    myJobManager = jobManager;
    myStatisticsManager = statisticsManager;
    myItemResolver = itemResolver;
  }

  @GET
  @Path("/latest")
  public RestForestResponse getLatest(@QueryParam("s") String spec) throws StructureException {
    // The GET form takes the spec as JSON in query parameter "s", parses it and hands off to the
    // POST form, so both return the same response.
    return getLatest(StructureUtil.fromJson(spec, RestForestSpec.class));
  }

  @POST
  @Path("/latest")
  public RestForestResponse getLatest(RestForestSpec spec) throws StructureException {
    // Resolves the spec to a forest source and takes its latest versioned forest. The response
    // carries that version so the client can ask for later updates against it.
    VersionedForest result = myForestService.getForestSource(ForestSpec.fromRest(spec)).getLatest();
    RestForestResponse response = new RestForestResponse();
    response.spec = spec;
    response.version = RestVersion.fromModel(result.getVersion());
    // The serializer records item types as it serializes the forest. flushItemTypes must therefore
    // run after serializeItemForest, or the item types would be missing.
    ItemSerializer serializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    response.formula = serializer.serializeItemForest(result.getForest());
    response.itemTypes = serializer.flushItemTypes();
    return response;
  }

  @POST
  @Path("/update")
  public RestUpdateResponse updateForest(RestUpdateRequest request) throws StructureException, InvalidDataException,
      StructureJobException, ErrorResponseException
  {
    return async(request, myJobManager, "generator", new AsyncAwareResource.AsyncRequest<RestUpdateRequest, RestUpdateResponse>(this) {
      @Override
      @NotNull
      public CallableE<RestUpdateResponse, ?> callable(@NotNull RestUpdateRequest request) throws StructureException,
          InvalidDataException
      {
        // Checks everything in the request before any action runs, so malformed cut data is
        // rejected before any forest is touched.
        final ForestSpec forestSpec = ForestSpec.fromRest(request.spec);
        if (request.version == null) {
          throw new InvalidDataException("Version is required");
        }
        // Collects cut-source specs only for "add" actions that have cutFrom.spec.
        // UpdateForest.call reads them back in the same order through its iterator. A cut source
        // on any action still needs a version and at least one row id.
        List<ForestSpec> cutFrom = new ArrayList<ForestSpec>(request.actions.size());
        for (RestAction action : request.actions) {
          if (action.cutFrom == null || action.cutFrom.spec == null)
            continue;
          ForestSpec cutSpec = ForestSpec.fromRest(action.cutFrom.spec);
          if ("add".equals(action.action))
            cutFrom.add(cutSpec);
          if (action.cutFrom.version == null)
            throw new InvalidDataException("Version is required");
          if (action.cutFrom.rowIds == null || action.cutFrom.rowIds.isEmpty())
            throw new InvalidDataException("Row IDs are required");
        }
        // The clipboard spec is keyed by the HTTP session id. It is computed here and passed into
        // UpdateForest, so call() never reads myHttpRequest.
        final ForestSpec cbSpec = ForestSpec.clipboard(myHttpRequest.getSession().getId());
        return new UpdateForest(request, forestSpec, cutFrom, cbSpec);
      }
    });
  }

  // Runs the actions of one update request in order and collects their outcomes in its fields.
  // call() builds the response from those fields after the loop ends or breaks.
  private class UpdateForest implements CallableE<RestUpdateResponse, Exception> {
    private final RestUpdateRequest myRequest;
    private final ForestSpec myForestSpec;
    private final List<ForestSpec> myCutFrom;
    private final ForestSpec myCbSpec;

    /**
     * One serializer is shared by every forest update in the request, so createResponse can flush
     * the item types of all of them at once.
     */
    private final ItemSerializer mySerializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    private final List<RestForestUpdate> myUpdates = new ArrayList<RestForestUpdate>();
    private final List<RestEffectBatch> myEffects = new ArrayList<RestEffectBatch>();
    /**
     * Cleared at the start of every action, so it only ever holds batch ids from the action being
     * processed. Example: if action 1 succeeds and action 2 fails, it is empty in the response. If
     * both succeed, it holds only action 2's batches.
     */
    private final List<Long> myUndoEffects = new ArrayList<Long>();
    private final List<RestEffectProblem> myProblems = new ArrayList<RestEffectProblem>();

    private RestUpdateError myUpdateError = null;
    /**
     * Counts actions that completed all their steps. Since the loop stops at the first failure,
     * this is the length of the prefix of request.actions that was applied.
     */
    private int mySuccessfulActions = 0;
    /**
     * Created on first use. It merges old-to-new row id replacements from every successful main
     * step, and a later action overwrites an earlier entry with the same key.
     */
    private LongLongHppcOpenHashMap myReplacements = null;

    public UpdateForest(RestUpdateRequest request, ForestSpec forestSpec, List<ForestSpec> cutFrom, ForestSpec cbSpec) {
      myRequest = request;
      myForestSpec = forestSpec;
      myCutFrom = cutFrom;
      myCbSpec = cbSpec;
    }

    @Override
    public RestUpdateResponse call() throws Exception {
      assert myRequest.version != null; // checked already
      // The version the client holds for the main forest. After each successful action it moves to
      // the version of that action's forest update, so the next action's signature check and
      // update are based on the new state.
      DataVersion mainVersion = myRequest.version.toModel();
      // Advanced only for add actions that have both cutFrom and cutFrom.spec, which is exactly
      // how myCutFrom was filled.
      Iterator<ForestSpec> cutFromIt = myCutFrom.iterator();
      myStatisticsManager.addUniqueUserCountAsync("activeUser");
      for (RestAction action : myRequest.actions) {
        myUndoEffects.clear();
        UpdateStep cutStep = null;
        UpdateStep clearStep = null;
        // Missing parameters become an immutable empty map. dryRun copies the map before adding to
        // it for this reason.
        final Map<String, Object> params = action.parameters == null ? Collections.<String, Object>emptyMap() : action.parameters;
        final UpdateStep mainStep;
        if ("add".equals(action.action)) {
          ItemForest forest = getForest(action);
          mainStep = new UpdateStep(myRequest.spec, myForestSpec, mainVersion, forest,
              new ForestAction.Add(forest, StructureUtil.nnl(action.under), StructureUtil.nnl(action.after), StructureUtil.nnl(action.before)));
          // The cut step removes the cut rows from their source forest, using the version the
          // client sent for that source. No forest fragment is needed.
          if (action.cutFrom != null && action.cutFrom.spec != null) {
            assert action.cutFrom.version != null;
            assert action.cutFrom.rowIds != null;
            // cutFromIt advances only for add actions that have both cutFrom and cutFrom.spec set.
            // This matches how myCutFrom was filled, so the n-th such action takes the n-th
            // collected spec.
            cutStep = new UpdateStep(action.cutFrom.spec, cutFromIt.next(), action.cutFrom.version.toModel(), null,
                new ForestAction.Remove(LongArray.create(action.cutFrom.rowIds)));
          }
          // Has no version and no action. Only clearClipboard is ever called on it, and that sets
          // its version and forest update.
          if (action.cutFrom != null && action.cutFrom.viaClipboard)
            clearStep = new UpdateStep(myCbSpec.toRest(), myCbSpec, null, null, null);
        } else if ("copy".equals(action.action)) {
          ItemForest forest = getForest(action);
          // originalRowIds must line up index by index with the fragment's rows. Example: fragment
          // rows 7 and 8 with originalRowIds [101, 102] give the mapping 7→101 and 8→102. A list
          // of a different length fails the request.
          if (action.originalRowIds == null || action.originalRowIds.size() != forest.getForest().size())
            throw new InvalidDataException("Original row IDs are missing or have incorrect size");
          LongLongHppcOpenHashMap mapping = new LongLongHppcOpenHashMap(forest.getForest().size());
          for (int i = 0, n = forest.getForest().size(); i < n; i++)
            mapping.put(forest.getForest().getRow(i), action.originalRowIds.get(i));
          mainStep = new UpdateStep(myRequest.spec, myForestSpec, mainVersion, forest,
              new ForestAction.Copy(forest, StructureUtil.nnl(action.under), StructureUtil.nnl(action.after), StructureUtil.nnl(action.before), mapping));
        } else if ("move".equals(action.action)) {
          mainStep = new UpdateStep(myRequest.spec, myForestSpec, mainVersion, null,
              new ForestAction.Move(getRowIds(action), StructureUtil.nnl(action.under), StructureUtil.nnl(action.after), StructureUtil.nnl(action.before)));
          if (action.cutFrom != null && action.cutFrom.viaClipboard)
            clearStep = new UpdateStep(myCbSpec.toRest(), myCbSpec, null, null, null);
        } else if ("remove".equals(action.action)) {
          mainStep = new UpdateStep(myRequest.spec, myForestSpec, mainVersion, null, new ForestAction.Remove(getRowIds(action)));
        } else {
          // The exception propagates out of call(), so no response is built, even when earlier
          // actions were already applied.
          throw new InvalidDataException("Invalid action: " + action.action);
        }
        // Counts the attempt before any step runs, so failed actions are counted as well.
        statAction(mainStep);

        // The cut is first performed as a dry run. A cut that would fail stops the loop before the
        // main step changes the target forest.
        if (cutStep != null) {
          cutStep.perform(dryRun(params));
          if (!cutStep.isSuccess()) {
            consumeFailure(cutStep);
            statFailure(cutStep);
            break;
          }
        }
        mainStep.perform(params);
        if (!mainStep.isSuccess()) {
          consumeFailure(mainStep);
          statFailure(mainStep);
          break;
        }
        // The real cut runs only after the main step succeeded. If it fails, the main step's
        // effect batches are undone when its source is an AbstractTransformingForestSource, and a
        // successful undo records the reverted main forest for the client. With other sources the
        // main change stays applied.
        if (cutStep != null) {
          cutStep.perform(params);
          if (!cutStep.isSuccess()) {
            consumeFailure(cutStep);
            statFailure(cutStep);
            if (mainStep.ufs instanceof AbstractTransformingForestSource) {
              mainStep.undo();
              if (mainStep.isSuccess()) {
                consumeForestUpdate(mainStep);
              }
            }
            break;
          }
        }
        // The clipboard is cleared only after both the main step and any cut have succeeded.
        if (clearStep != null)
          clearStep.clearClipboard();
        // Cut results are recorded before main results, and the clipboard clear comes last. So
        // myUpdates lists the source, target and clipboard updates in that order.
        consumeEffects(cutStep);
        consumeForestUpdate(cutStep);
        consumeEffects(mainStep);
        consumeReplacements(mainStep);
        mainVersion = StructureUtil.nnv(consumeForestUpdate(mainStep), mainVersion);
        consumeForestUpdate(clearStep);
        statSuccess(cutStep, mainStep);
        mySuccessfulActions++;
      }
      return createResponse();
    }

    /**
     * Copies the map first, because params may be the immutable empty map, where put throws, and
     * because the caller reuses the original for the real run.
     */
    private Map<String, Object> dryRun(Map<String, Object> params) {
      params = new HashMap<String, Object>(params);
      params.put("dryRun", true);
      return params;
    }

    /**
     * Fails when the action has no forest or when deserialization yields null.
     */
    private ItemForest getForest(RestAction action) throws InvalidDataException {
      ItemForest forest = null;
      if (action.forest != null) {
        forest = ItemDeserializer.deserializeItemForest(action.forest, myItemResolver);
      }
      if (forest == null) {
        throw new InvalidDataException("Forest is required");
      }
      return forest;
    }

    /**
     * A single rowId takes precedence over the rowIds list. Both absent, or an empty list, fail
     * with "Row IDs are required".
     */
    private LongList getRowIds(RestAction action) throws InvalidDataException {
      LongArray rowIds = null;
      if (action.rowId != null) {
        rowIds = LongArray.create(new long[]{action.rowId});
      } else if (action.rowIds != null) {
        rowIds = LongArray.create(action.rowIds);
      }
      if (rowIds == null || rowIds.isEmpty()) {
        throw new InvalidDataException("Row IDs are required");
      }
      return rowIds;
    }

    /**
     * Records the step's error or interaction as the response error. It then adds the forest
     * update of the failing step's source, if that step has a version.
     */
    private void consumeFailure(@NotNull UpdateStep step) {
      assert !step.isSuccess();
      if (step.isErrors()) {
        consumeErrors(step);
      } else if (step.isInteraction()) {
        consumeInteraction(step);
      }
      consumeForestUpdate(step);
    }

    /**
     * Every interaction gets the description and URL of its own row. All of them get the same item
     * count, the number of rows in the step's action.
     */
    private void consumeInteraction(UpdateStep step) {
      assert step.interactionResult != null;
      myUpdateError = RestUpdateError.interaction(step.interactionResult);
      int itemCount = step.getItemCount();
      for (RestInteraction interaction : myUpdateError.interactions) {
        ItemDisplayable displayable = step.getItemDisplayable(interaction.row);
        interaction.itemDescription = displayable.getDescription();
        interaction.itemUrl = displayable.getUrl();
        interaction.itemCount = itemCount;
      }
    }

    /**
     * The description and URL come from the row named in the error. getItemDisplayable falls back
     * to a "row N" label when that row is 0 or missing.
     */
    private void consumeErrors(UpdateStep step) {
      assert step.errorResult != null;
      myUpdateError = RestUpdateError.error(step.errorResult);
      ItemDisplayable displayable = step.getItemDisplayable(myUpdateError.error.row);
      myUpdateError.error.itemDescription = displayable.getDescription();
      myUpdateError.error.itemUrl = displayable.getUrl();
      myUpdateError.error.itemCount = step.getItemCount();
    }

    /**
     * Does nothing for a null step, so call() can pass an absent cut step. Every applied batch
     * goes into the response, and its id goes into the undo list for this action.
     */
    private void consumeEffects(UpdateStep step) {
      if (step != null) {
        assert step.isSuccess();
        for (AppliedEffectBatch batch : step.result.getAppliedEffects()) {
          myEffects.add(RestEffectBatch.fromAppliedBatch(batch));
          myUndoEffects.add(batch.getBatchId());
        }
        for (EffectProblem problem : step.result.getEffectProblems()) {
          myProblems.add(RestEffectProblem.fromEffectProblem(problem));
        }
      }
    }

    /**
     * Only the main step's replacements are merged. Nothing is merged when the step reports none
     * or an empty map.
     */
    private void consumeReplacements(UpdateStep step) {
      if (step != null) {
        assert step.isSuccess();
        LongLongMap r = step.result.getRowIdReplacements();
        if (r != null && !r.isEmpty()) {
          if (myReplacements == null)
            myReplacements = new LongLongHppcOpenHashMap(r.size());
          myReplacements.putAll(r);
        }
      }
    }

    /**
     * Returns null, and records nothing, for a null step or one without a version. Otherwise it
     * adds the update from the step's starting version and returns the version that update
     * reaches.
     */
    private DataVersion consumeForestUpdate(UpdateStep step) {
      if (step == null || step.version == null)
        return null;
      VersionedForestUpdate update = step.getForestUpdate();
      RestVersion fromVersion = RestVersion.fromModel(step.version);
      myUpdates.add(mySerializer.buildForestUpdate(step.restSpec, fromVersion, update));
      return update.getVersion();
    }

    /**
     * The step argument is not used. Every attempted action increments the same counter.
     */
    private void statAction(@NotNull UpdateStep step) {
      myStatisticsManager.addTotalCountAndActiveUserAsync("updateForest");
    }

    /**
     * Adds a second counter when any applied effect of any successful step given here is external.
     * Null steps are skipped, so an action without a cut step still counts.
     */
    private void statSuccess(UpdateStep... steps) {
      myStatisticsManager.addTotalCountAndActiveUserAsync("updateForest.success");
      boolean external = Arrays.stream(steps).filter(s -> s != null && s.isSuccess())
          .flatMap(s -> s.result.getAppliedEffects().stream())
          .flatMap(b -> b.getEffects().stream())
          .anyMatch(AppliedEffect::isExternal);
      if (external) myStatisticsManager.addTotalCountAndActiveUserAsync("updateForest.success.effects");
    }

    /**
     * A step that failed with neither errors nor an interaction is not counted here.
     */
    private void statFailure(@NotNull UpdateStep step) {
      if (step.isErrors()) {
        myStatisticsManager.addTotalCountAndActiveUserAsync("updateForest.errors");
      } else if (step.isInteraction()) {
        myStatisticsManager.addTotalCountAndActiveUserAsync("updateForest.interaction");
      }
    }

    /**
     * Turns the accumulated state into the response. The old and new row id lists are filled only
     * when at least one replacement was recorded.
     */
    @NotNull
    private RestUpdateResponse createResponse() {
      RestUpdateResponse response = new RestUpdateResponse();
      response.successfulActions = mySuccessfulActions;
      response.updateError = myUpdateError;
      response.forestUpdates = myUpdates;
      response.itemTypes = mySerializer.flushItemTypes();
      if (myReplacements != null) {
        response.oldRowIds = LongArray.copy(myReplacements.keysIterator()).toList();
        response.newRowIds = LongArray.copy(myReplacements.valuesIterator()).toList();
      }
      response.effects = myEffects;
      response.undoEffects = myUndoEffects;
      response.problems = myProblems;
      // Extension data is fetched for the extension requests the client named, after all actions
      // have run.
      response.extensionData = getExtensionData(myExtensionService, myRequest.extensionRequests);
      return response;
    }
  }

  // One action against one forest source. After it runs, result, errorResult or interactionResult
  // holds the outcome, and isSuccess, isErrors and isInteraction read those fields.
  private class UpdateStep {
    @NotNull RestForestSpec restSpec;
    @NotNull ForestSpec spec;
    @Nullable DataVersion version;
    @Nullable ItemForest forest;
    @Nullable ForestAction update;
    /**
     * Resolved on the first perform and reused by later calls (the real run after a dry run, undo,
     * and getForestUpdate).
     */
    ForestSource ufs;
    ActionResult result;
    StructureException errorResult;
    Interaction interactionResult;
    /**
     * Computed lazily by getForestUpdate, except for clipboard steps, where clearClipboard sets it
     * directly.
     */
    VersionedForestUpdate forestUpdate;

    UpdateStep(@NotNull RestForestSpec restSpec, @NotNull ForestSpec spec, @Nullable DataVersion version,
        @Nullable ItemForest forest, @Nullable ForestAction update)
    {
      this.restSpec = restSpec;
      this.spec = spec;
      this.version = version;
      this.forest = forest;
      this.update = update;
    }

    /**
     * The signature check runs only when ufs is still unresolved, so the real cut after its dry
     * run is not checked again. A failed check leaves errorResult set and result null.
     */
    void perform(Map<String, Object> params) throws InvalidDataException, StructureException {
      assert update != null;
      assert version != null;
      if (ufs == null) {
        ufs = getUfs();
        if (!checkVersionSignature())
          return;
      }
      executeActionAndCategorizeResult(() -> ufs.apply(update, params));
    }

    /**
     * Resets all three outcome fields first, so a second run (the real run after a dry run, or
     * undo) never keeps a stale outcome. Exceptions other than StructureException propagate to the
     * caller.
     */
    private void executeActionAndCategorizeResult(StructureCallable<ActionResult> code) {
      result = null;
      interactionResult = null;
      errorResult = null;
      try {
        result = code.call();
      } catch (StructureInteractionException e) {
        interactionResult = e.getInteraction();
      } catch (StructureException e) {
        errorResult = e;
      }
    }

    private ForestSource getUfs() throws StructureException, InvalidDataException {
      return myForestService.getForestSource(spec);
    }

    /**
     * A signature mismatch between the client's version and the current forest is allowed only
     * when every row the action refers to is non-transient. Otherwise the error names the action's
     * first row.
     */
    private boolean checkVersionSignature() {
      assert version != null;
      if (ufs.getCurrentVersion().getSignature() != version.getSignature() && !isPersistentRowUpdate()) {
        errorResult = StructureErrors.SIGNATURE_MISMATCH.forRow(getFirstRowId())
            .withLocalizedMessage("s.error.forest.signature-mismatch");
        return false;
      }
      return true;
    }

    /**
     * Starts as true, so an action not matched by the visitor, or a visitor that throws before
     * assigning, counts as persistent. Add and Copy check only the position rows, while Remove and
     * Move also check the rows they act on.
     */
    private boolean isPersistentRowUpdate() {
      assert update != null;
      boolean[] result = new boolean[]{true};
      try {
        update.accept(new ForestAction.Visitor() {
          @Override
          public void visit(@NotNull ForestAction.Remove remove) throws StructureException {
            result[0] = !hasTransientIds(remove.getRowIds());
          }

          @Override
          public void visit(@NotNull ForestAction.Move move) throws StructureException {
            result[0] = !hasTransientIds(move.getRowIds()) && !hasTransientIds(move.getUnder(), move.getAfter(), move.getBefore());
          }

          @Override
          public void visit(@NotNull ForestAction.Add add) throws StructureException {
            result[0] = !hasTransientIds(add.getUnder(), add.getAfter(), add.getBefore());
          }

          @Override
          public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
            result[0] = !hasTransientIds(copy.getUnder(), copy.getAfter(), copy.getBefore());
          }
        });
      } catch (StructureException ignored) {
      }
      return result[0];
    }

    private boolean hasTransientIds(LongIterable rowIds) {
      for (LongIterator it : rowIds) {
        if (IdPartitioning.isTransientId(it.value())) return true;
      }
      return false;
    }

    private boolean hasTransientIds(long... rowIds) {
      return hasTransientIds(LongArray.create(rowIds));
    }

    /**
     * Gives the row used in the signature-mismatch error. It stays 0 when the visitor throws
     * before assigning.
     */
    private long getFirstRowId() {
      assert update != null;
      long[] result = new long[]{0};
      try {
        update.accept(new ForestAction.Visitor() {
          @Override
          public void visit(@NotNull ForestAction.Remove remove) throws StructureException {
            result[0] = remove.getRowIds().get(0);
          }

          @Override
          public void visit(@NotNull ForestAction.Move move) throws StructureException {
            result[0] = move.getRowIds().get(0);
          }

          @Override
          public void visit(@NotNull ForestAction.Add add) throws StructureException {
            result[0] = add.getFragment().getForest().getRow(0);
          }

          @Override
          public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
            result[0] = copy.getFragment().getForest().getRow(0);
          }
        });
      } catch (StructureException ignored) {
      }
      return result[0];
    }

    /**
     * Gathers the batch ids of the effects this step applied and asks the transforming source to
     * undo them. The outcome replaces this step's result fields, so the caller checks isSuccess
     * again afterwards. The caller checks that ufs is an AbstractTransformingForestSource before
     * calling this.
     */
    void undo() {
      assert isSuccess();
      List<AppliedEffectBatch> pasteEffects = result.getAppliedEffects();
      LongArray batchIds = new LongArray(pasteEffects.size());
      for (AppliedEffectBatch batch : pasteEffects) {
        batchIds.add(batch.getBatchId());
      }
      executeActionAndCategorizeResult(() -> ((AbstractTransformingForestSource) ufs).applyUndoRedo(batchIds, true));
    }

    /**
     * Reads the clipboard's current version before clearing it, so the recorded update covers the
     * clear. Setting a success result lets isSuccess and consumeForestUpdate treat this step like
     * a performed one.
     */
    void clearClipboard() throws StructureException {
      assert spec.getClipboardSessionId() != null;
      version = myForestService.getForestSource(spec).getCurrentVersion();
      forestUpdate = myClipboardManager.clear(spec.getClipboardSessionId());
      result = ActionResults.success();
    }

    boolean isSuccess() {
      return result != null;
    }

    boolean isErrors() {
      return errorResult != null;
    }

    boolean isInteraction() {
      return interactionResult != null;
    }

    /**
     * Builds the update from the starting version to the source's current state once, then returns
     * the cached update.
     */
    VersionedForestUpdate getForestUpdate() {
      assert version != null;
      if (forestUpdate == null)
        forestUpdate = ufs.getUpdate(version);
      return forestUpdate;
    }

    /**
     * Looks for the row in the step's own fragment first and then in RowManager. Row 0, or a row
     * missing from both, gives a placeholder. Example: rowId 0 gives "row 0" with no URL.
     */
    ItemDisplayable getItemDisplayable(long rowId) {
      if (rowId != 0) {
        try {
          StructureRow row;
          if (forest != null && forest.getForest().containsRow(rowId)) {
            row = forest.getRow(rowId);
          } else {
            row = myRowManager.getRow(rowId);
          }
          return StructureUtil.getItemDisplayable(row.getItemId(), myAttributeService);
        } catch (MissingRowException ignored) {
        }
      }
      return new ItemDisplayable("row " + rowId, null);
    }

    /**
     * Counts the rows the action acts on: the removed or moved row ids, or the rows of the added
     * or copied fragment. It stays 0 if the visitor throws.
     */
    int getItemCount() {
      assert update != null;
      int[] result = new int[]{0};
      try {
        update.accept(new ForestAction.Visitor() {
          @Override
          public void visit(@NotNull ForestAction.Remove remove) {
            result[0] = remove.getRowIds().size();
          }

          @Override
          public void visit(@NotNull ForestAction.Move move) {
            result[0] = move.getRowIds().size();
          }

          @Override
          public void visit(@NotNull ForestAction.Add add) {
            result[0] = add.getFragment().getForest().size();
          }

          @Override
          public void visit(@NotNull ForestAction.Copy copy) {
            result[0] = copy.getFragment().getForest().size();
          }
        });
      } catch (StructureException ignored) {
      }
      return result[0];
    }
  }
}
