/*
 * Serves the latest state of a forest and applies a client's batch of edit actions (add, copy,
 * move, remove) to updatable forest sources. getLatest resolves a spec to its forest source and
 * serializes the newest versioned forest, together with the item types that forest uses.
 * updateForest validates the request, then runs an UpdateForest job. The job walks the actions in
 * order and turns each one into a main UpdateStep, an optional cut step and an optional
 * clipboard-clear step, performing them in a fixed sequence. It gathers forest updates, effects,
 * problems and row id replacements into one response, and stops at the first failed step.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.AppliedEffectBatch;
import com.almworks.jira.structure.api2g.v2.EffectProblem;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource.Update;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.rest.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest2g.data.RestAction;
import com.almworks.jira.structure.rest2g.data.RestEffectBatch;
import com.almworks.jira.structure.rest2g.data.RestEffectProblem;
import com.almworks.jira.structure.rest2g.data.RestForestResponse;
import com.almworks.jira.structure.rest2g.data.RestForestUpdate;
import com.almworks.jira.structure.rest2g.data.RestInteraction;
import com.almworks.jira.structure.rest2g.data.RestUpdateError;
import com.almworks.jira.structure.rest2g.data.RestUpdateRequest;
import com.almworks.jira.structure.rest2g.data.RestUpdateResponse;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.UpdateResultImpl;
import com.almworks.jira.structure.services.generator.AbstractTransformingForestSource;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.services2g.ClipboardManager;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.almworks.jira.structure.services2g.typereg.ItemTypeRegistry;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.ItemDisplayable;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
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

/**
 * JSON REST endpoint mounted at /forest. Anonymous calls are allowed through to its methods.
 */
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

  // Injected per request by JAX-RS. It is used only to read the session id that keys this user's
  // clipboard forest.
  @Context
  private HttpServletRequest myHttpRequest;

  public ForestResource(StructurePluginHelper helper, ForestService forestService, RowManager rowManager,
    ItemTypeRegistry itemTypeRegistry, ClipboardManager clipboardManager, StructureAttributeService attributeService,
    ExtensionService extensionService, StructureJobManager jobManager, StructureStatisticsManager statisticsManager)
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
  }

  // GET form of getLatest. It takes the spec as a JSON string in query parameter "s", parses it
  // into a RestForestSpec and delegates to the POST form, so both forms return the same shape.
  @GET
  @Path("/latest")
  public RestForestResponse getLatest(@QueryParam("s") String spec) throws StructureException {
    return getLatest((RestForestSpec) StructureUtil.fromJson(spec, RestForestSpec.class));
  }

  @POST
  @Path("/latest")
  public RestForestResponse getLatest(RestForestSpec spec) throws StructureException {
    VersionedForest latest = myForestService.getForestSource(ForestSpec.fromRest(spec)).getLatest();
    RestForestResponse response = new RestForestResponse();
    response.spec = spec;
    response.version = RestVersion.fromModel(latest.getVersion());
    // The serializer records item types as it serializes rows. flushItemTypes must therefore run
    // after serializeItemForest, or the returned type list would not cover the forest.
    ItemSerializer serializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    response.formula = serializer.serializeItemForest(latest.getForest());
    response.itemTypes = serializer.flushItemTypes();
    return response;
  }

  @POST
  @Path("/update")
  public RestUpdateResponse updateForest(final RestUpdateRequest request) throws StructureException,
    InvalidDataException, StructureJobException, ErrorResponseException
  {
    // Input checks run in callable(), which builds the UpdateForest job. The job's call() does the
    // actual work and is handed to async with the job manager under the "generator" name.
    return async(request, myJobManager, "generator", new AsyncRequest<RestUpdateRequest, RestUpdateResponse>() {
      @NotNull
      @Override
      public CallableE<RestUpdateResponse, ?> callable(@NotNull RestUpdateRequest request)
        throws StructureException, InvalidDataException
      {
        ForestSpec forestSpec = ForestSpec.fromRest(request.spec);
        // The main version is mandatory because UpdateStep.perform asserts it and compares its
        // signature against the source's current version.
        if (request.version == null)
          throw new InvalidDataException("Version is required");
        // One ForestSpec is collected for each add action that has cutFrom.spec, in the same order
        // as the actions. call() reads them back with a single iterator at the cut step, so this
        // filter and the condition that creates cutStep must stay identical, or specs will pair
        // with the wrong action.
        List<ForestSpec> cutFrom = new ArrayList<ForestSpec>(request.actions.size());
        // Version and row ids are checked for every action whose cutFrom has a spec, whatever the
        // action type. Only "add" actions contribute a spec. For example, actions [add+cut,
        // move+cut, add, add+cut] yield two specs, for the first and fourth actions.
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
        // The session id is read here and carried in cbSpec. UpdateForest never touches the
        // request itself.
        ForestSpec cbSpec = ForestSpec.clipboard(myHttpRequest.getSession().getId());
        return new UpdateForest(request, forestSpec, cutFrom, cbSpec);
      }
    });
  }

  // Job state for one update request. Its lists, replacement map and success counter are only
  // appended to and never reset, so each instance serves a single call().
  private class UpdateForest implements CallableE<RestUpdateResponse, Exception> {
    private final RestUpdateRequest myRequest;
    private final ForestSpec myForestSpec;
    private final List<ForestSpec> myCutFrom;
    private final ForestSpec myCbSpec;

    /**
     * One serializer is shared by every forest update in the response, so item types from all of
     * them are flushed together in createResponse.
     */
    private final ItemSerializer mySerializer =
      new ItemSerializer(myItemTypeRegistry, myRowManager);
    private final List<RestForestUpdate> myUpdates = new ArrayList<RestForestUpdate>();
    private final List<RestEffectBatch> myEffects = new ArrayList<RestEffectBatch>();
    /**
     * This list is cleared at the start of every action. It therefore ends up holding the batch
     * ids of the last action only, and it is empty when that action failed.
     */
    private final List<Long> myUndoEffects = new ArrayList<Long>();
    private final List<RestEffectProblem> myProblems = new ArrayList<RestEffectProblem>();
    /**
     * Stays null unless a failed step's result was Errors or Interaction.
     */
    private RestUpdateError myUpdateError = null;
    /**
     * The loop stops at the first failure, so actions [0, mySuccessfulActions) were fully applied
     * and reported.
     */
    private int mySuccessfulActions = 0;
    /**
     * Old row id to new row id, merged over all actions. It is created only when some step reports
     * replacements, and a later action overwrites an earlier entry with the same key.
     */
    private LongLongHppcOpenHashMap myReplacements = null;

    public UpdateForest(RestUpdateRequest request, ForestSpec forestSpec, List<ForestSpec> cutFrom,
      ForestSpec cbSpec)
    {
      myRequest = request;
      myForestSpec = forestSpec;
      myCutFrom = cutFrom;
      myCbSpec = cbSpec;
    }

    @Override
    public RestUpdateResponse call() throws Exception {
      assert myRequest.version != null;
      // This starts as the client's version and advances after each successful action. Each
      // following action's signature check and forest update are therefore taken relative to the
      // previous action's result.
      DataVersion mainVersion = myRequest.version.toModel();
      Iterator<ForestSpec> cutFromIt = myCutFrom.iterator();
      myStatisticsManager.addUniqueUserCountAsync("activeUser");
      for (RestAction action : myRequest.actions) {
        myUndoEffects.clear();
        UpdateStep mainStep;
        UpdateStep cutStep = null;
        UpdateStep clearStep = null;
        // An immutable empty map stands in for missing parameters. dryRun copies it before adding
        // its flag.
        Map<String, Object> params = action.parameters == null ? Collections.<String, Object>emptyMap() :
          action.parameters;
        if ("add".equals(action.action)) {
          ItemForest forest = getForest(action);
          mainStep = new UpdateStep(myRequest.spec, myForestSpec, mainVersion, forest,
            new UpdatableForestSource.Update.Add(forest, StructureUtil.nnl(action.under),
              StructureUtil.nnl(action.after), StructureUtil.nnl(action.before)));
          // The cut removes the pasted rows from their source forest at the client's version. No
          // fragment is attached because those rows already exist there. cutFromIt advances only
          // here, in step with the collection filter in callable().
          if (action.cutFrom != null && action.cutFrom.spec != null) {
            assert action.cutFrom.version != null;
            assert action.cutFrom.rowIds != null;
            cutStep = new UpdateStep(action.cutFrom.spec, cutFromIt.next(), action.cutFrom.version.toModel(), null,
              new UpdatableForestSource.Update.Remove(LongArray.create(action.cutFrom.rowIds)));
          }
          // The clear step has no version or update, so it cannot run through perform. It runs
          // through clearClipboard instead, and only after the action succeeded.
          if (action.cutFrom != null && action.cutFrom.viaClipboard) {
            clearStep = new UpdateStep(myCbSpec.toRest(), myCbSpec, null, null, null);
          }
        } else if ("copy".equals(action.action)) {
          ItemForest forest = getForest(action);
          // originalRowIds runs parallel to the fragment's rows. Fragment rows 7 and 8 with
          // original ids [101, 102] map 7→101 and 8→102. Two rows with a single original id are
          // rejected here.
          if (action.originalRowIds == null || action.originalRowIds.size() != forest.getForest().size()) {
            throw new InvalidDataException("Original row IDs are missing or have incorrect size");
          }
          LongLongHppcOpenHashMap mapping = new LongLongHppcOpenHashMap(forest.getForest().size());
          for (int i = 0, n = forest.getForest().size(); i < n; i++) {
            mapping.put(forest.getForest().getRow(i), action.originalRowIds.get(i));
          }
          mainStep = new UpdateStep(myRequest.spec, myForestSpec, mainVersion, forest,
            new UpdatableForestSource.Update.Copy(forest, StructureUtil.nnl(action.under),
              StructureUtil.nnl(action.after), StructureUtil.nnl(action.before), mapping));
        } else if ("move".equals(action.action)) {
          // Moved rows already belong to this forest, so no fragment is passed. getItemDisplayable
          // then falls back to RowManager for them.
          mainStep = new UpdateStep(myRequest.spec, myForestSpec, mainVersion, null,
            new UpdatableForestSource.Update.Move(getRowIds(action), StructureUtil.nnl(action.under),
              StructureUtil.nnl(action.after), StructureUtil.nnl(action.before)));
          if (action.cutFrom != null && action.cutFrom.viaClipboard) {
            clearStep = new UpdateStep(myCbSpec.toRest(), myCbSpec, null, null, null);
          }
        } else if ("remove".equals(action.action)) {
          mainStep = new UpdateStep(myRequest.spec, myForestSpec, mainVersion, null,
            new UpdatableForestSource.Update.Remove(getRowIds(action)));
        } else {
          throw new InvalidDataException("Invalid action: " + action.action);
        }
        // The cut is first tried as a dry run, so a cut that would fail is caught before the main
        // forest changes. Nothing has been applied when this check breaks out.
        if (cutStep != null) {
          // This first perform resolves the source and checks the version signature. The real cut
          // at the later perform reuses that source and skips the check.
          cutStep.perform(dryRun(params));
          if (!cutStep.isSuccess()) {
            consumeFailure(cutStep);
            break;
          }
        }
        mainStep.perform(params);
        if (!mainStep.isSuccess()) {
          consumeFailure(mainStep);
          break;
        }
        // At this point the main step is already applied. If the real cut now fails, the main
        // change is undone only when its source is an AbstractTransformingForestSource, and the
        // undo's forest update is reported only if the undo succeeded.
        if (cutStep != null) {
          cutStep.perform(params);
          if (!cutStep.isSuccess()) {
            consumeFailure(cutStep);
            if (mainStep.ufs instanceof AbstractTransformingForestSource) {
              mainStep.undo();
              if (mainStep.isSuccess()) consumeForestUpdate(mainStep);
            }
            break;
          }
        }
        // The clipboard is cleared only after the main step and any cut have both succeeded.
        if (clearStep != null) {
          clearStep.clearClipboard();
        }
        // Every consume method ignores a null step. The cut's effects and update are recorded
        // before the main step's, and the clipboard's update comes last.
        consumeEffects(cutStep);
        consumeForestUpdate(cutStep);
        consumeEffects(mainStep);
        consumeReplacements(mainStep);
        // consumeForestUpdate returns the version the main source reached, which becomes the base
        // for the next action.
        mainVersion = (DataVersion) StructureUtil.nnv(consumeForestUpdate(mainStep), mainVersion);
        consumeForestUpdate(clearStep);
        mySuccessfulActions++;
      }
      return createResponse();
    }

    /**
     * Works on a copy, so the action's own parameters are left unchanged and the shared immutable
     * empty map is never written to, since a put on it would throw.
     */
    private Map<String, Object> dryRun(Map<String, Object> params) {
      params = new HashMap<String, Object>(params);
      params.put("dryRun", true);
      return params;
    }


    /**
     * Fails both when the action carries no forest and when deserialization yields null.
     */
    private ItemForest getForest(RestAction action) throws InvalidDataException {
      ItemForest forest = null;
      if (action.forest != null) {
        forest = ItemDeserializer.deserializeItemForest(action.forest);
      }
      if (forest == null) throw new InvalidDataException("Forest is required");
      return forest;
    }

    /**
     * A single rowId takes precedence over the rowIds list. An absent or empty result is rejected,
     * so every step built from this has at least one row, which getFirstRowId relies on.
     */
    private LongList getRowIds(RestAction action) throws InvalidDataException {
      LongArray rowIds = null;
      if (action.rowId != null) {
        rowIds = LongArray.create(action.rowId);
      } else if (action.rowIds != null) {
        rowIds = LongArray.create(action.rowIds);
      }
      if (rowIds == null || rowIds.isEmpty()) throw new InvalidDataException("Row IDs are required");
      return rowIds;
    }

    /**
     * After recording the error or interaction, the failed step's forest update from its version
     * is still serialized into the response.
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

    private void consumeInteraction(UpdateStep step) {
      // Each interaction is annotated with its row's item description and URL, plus the total item
      // count of the whole step.
      myUpdateError = RestUpdateError.interaction((UpdatableForestSource.UpdateResult.Interaction) step.result);
      int itemCount = step.getItemCount();
      for (RestInteraction interaction : myUpdateError.interactions) {
        ItemDisplayable displayable = step.getItemDisplayable(interaction.row);
        interaction.itemDescription = displayable.getDescription();
        interaction.itemUrl = displayable.getUrl();
        interaction.itemCount = itemCount;
      }
    }

    private void consumeErrors(UpdateStep step) {
      myUpdateError = RestUpdateError.error((UpdatableForestSource.UpdateResult.Errors) step.result);
      // A row id of 0 yields a placeholder "row 0" description with no URL.
      ItemDisplayable displayable = step.getItemDisplayable(myUpdateError.error.row);
      myUpdateError.error.itemDescription = displayable.getDescription();
      myUpdateError.error.itemUrl = displayable.getUrl();
      myUpdateError.error.itemCount = step.getItemCount();
    }

    /**
     * Each applied batch goes to the response's effects, and its id also goes to myUndoEffects.
     * Callers invoke this only for successful steps, as the cast requires.
     */
    private void consumeEffects(UpdateStep step) {
      if (step == null) return;
      assert step.isSuccess();
      for (AppliedEffectBatch batch : ((UpdatableForestSource.UpdateResult.Success) step.result).getAppliedEffects()) {
        myEffects.add(RestEffectBatch.fromAppliedBatch(batch));
        myUndoEffects.add(batch.getBatchId());
      }
      for (EffectProblem problem : ((UpdatableForestSource.UpdateResult.Success) step.result).getEffectProblems()) {
        myProblems.add(RestEffectProblem.fromEffectProblem(problem));
      }
    }

    /**
     * Replacements from successive steps are merged into one map with putAll. An absent or empty
     * map leaves myReplacements untouched.
     */
    private void consumeReplacements(UpdateStep step) {
      if (step == null) return;
      assert step.isSuccess();
      LongLongMap r = UpdateResultImpl.getRowIdReplacements(step.result);
      if (r != null && !r.isEmpty()) {
        if (myReplacements == null) myReplacements = new LongLongHppcOpenHashMap(r.size());
        myReplacements.putAll(r);
      }
    }

    /**
     * Steps with no version are skipped. A clear step gains its version inside clearClipboard, and
     * main and cut steps always have one. The update is reported from the step's starting version,
     * and the version it reaches is returned.
     */
    private DataVersion consumeForestUpdate(UpdateStep step) {
      if (step != null && step.version != null) {
        VersionedForestUpdate update = step.getForestUpdate();
        RestVersion fromVersion = RestVersion.fromModel(step.version);
        myUpdates.add(mySerializer.buildForestUpdate(step.restSpec, fromVersion, update));
        return update.getVersion();
      } else {
        return null;
      }
    }

    /**
     * oldRowIds and newRowIds are filled only when some step produced replacements. Otherwise both
     * are left unset.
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
      response.extensionData = getExtensionData(myExtensionService);
      return response;
    }
  }

  // One update against one forest source. The source is resolved on the first perform and kept in
  // ufs. result holds the outcome of the most recent perform, undo or clear, and forestUpdate
  // caches the update reported for this step.
  private class UpdateStep {
    @NotNull
    RestForestSpec restSpec;
    @NotNull
    ForestSpec spec;
    @Nullable
    Update update;
    @Nullable
    DataVersion version;
    @Nullable
    ItemForest forest;
    UpdatableForestSource ufs;
    UpdatableForestSource.UpdateResult result;
    VersionedForestUpdate forestUpdate;

    UpdateStep(@NotNull RestForestSpec restSpec, @NotNull ForestSpec spec, @Nullable DataVersion version,
      @Nullable ItemForest forest, @Nullable Update update)
    {
      this.restSpec = restSpec;
      this.spec = spec;
      this.version = version;
      this.forest = forest;
      this.update = update;
    }

    /**
     * Resolution and the signature check happen only when ufs is still null. A repeat call, such
     * as the real cut after its dry run, applies directly. On a mismatch, result becomes Errors
     * and apply is skipped.
     */
    void perform(Map<String, Object> parameters) throws InvalidDataException, StructureException {
      assert update != null;
      assert version != null;
      if (ufs == null) {
        ufs = getUfs();
        if (!checkVersionSignature())
          return;
      }
      result = ufs.apply(update, parameters);
    }

    private UpdatableForestSource getUfs() throws StructureException, InvalidDataException {
      ForestSource forestSource = myForestService.getForestSource(spec);
      if (!(forestSource instanceof UpdatableForestSource))
        throw new InvalidDataException("Forest source is not updatable");
      return (UpdatableForestSource) forestSource;
    }

    /**
     * A signature mismatch is tolerated when the update touches no transient row ids. Otherwise an
     * INVALID_PARAMETER error is produced against the update's first row.
     */
    private boolean checkVersionSignature() {
      assert version != null;
      if (ufs.getCurrentVersion().getSignature() != version.getSignature() && !isPersistentRowUpdate()) {
        result = UpdateResultImpl.errors(StructureError.INVALID_PARAMETER.forRow(getFirstRowId())
          .withLocalizedMessage("s.error.forest.signature-mismatch"));
        return false;
      }
      return true;
    }

    /**
     * Defaults to true and stays true if the visitor throws. For Add and Copy only the target
     * position is checked, not the fragment rows.
     */
    private boolean isPersistentRowUpdate() {
      assert update != null;
      final boolean[] result = {true};
      try {
        update.accept(new Update.Visitor() {
          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Remove remove) throws StructureException {
            result[0] = !hasTransientIds(remove.getRowIds());
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Move move) throws StructureException {
            result[0] = !hasTransientIds(move.getRowIds()) &&
              !hasTransientIds(move.getUnder(), move.getAfter(), move.getBefore());
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Add add) throws StructureException {
            result[0] = !hasTransientIds(add.getUnder(), add.getAfter(), add.getBefore());
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Copy copy) throws StructureException {
            result[0] = !hasTransientIds(copy.getUnder(), copy.getAfter(), copy.getBefore());
          }
        });
      } catch (StructureException ignored) {
      }
      return result[0];
    }

    /**
     * Returns true at the first id that IdPartitioning marks as transient. An empty iterable gives
     * false.
     */
    private boolean hasTransientIds(LongIterable rowIds) {
      LongIterator iterator = rowIds.iterator();
      while (iterator.hasNext()) {
        long rowId = iterator.next().value();
        if (IdPartitioning.isTransientId(rowId))
          return true;
      }
      return false;
    }

    private boolean hasTransientIds(long... rowIds) {
      return hasTransientIds(LongArray.create(rowIds));
    }

    /**
     * Picks the first moved or removed row, or the first row of an added or copied fragment. The
     * value stays 0 if the visitor throws.
     */
    private long getFirstRowId() {
      assert update != null;
      final long[] result = {0L};
      try {
        update.accept(new Update.Visitor() {
          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Remove remove) throws StructureException {
            result[0] = remove.getRowIds().get(0);
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Move move) throws StructureException {
            result[0] = move.getRowIds().get(0);
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Add add) throws StructureException {
            result[0] = add.getFragment().getForest().getRow(0);
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Copy copy) throws StructureException {
            result[0] = copy.getFragment().getForest().getRow(0);
          }
        });
      } catch (StructureException ignored) {
      }
      return result[0];
    }

    /**
     * Gathers the batch ids of this step's applied effects and asks the source to undo them. The
     * cast requires the caller to have checked the source type. result is replaced, so isSuccess
     * afterwards reports the undo's outcome.
     */
    void undo() {
      assert isSuccess();
      List<AppliedEffectBatch> pasteEffects = ((UpdatableForestSource.UpdateResult.Success) result).getAppliedEffects();
      LongArray batchIds = new LongArray(pasteEffects.size());
      for (AppliedEffectBatch batch : pasteEffects) {
        batchIds.add(batch.getBatchId());
      }
      result = ((AbstractTransformingForestSource) ufs).applyUndoRedo(batchIds, true);
    }

    /**
     * The version is read before clearing, so the reported update starts from the pre-clear state.
     * forestUpdate is set here directly because ufs stays null for this step and getForestUpdate
     * could not use it.
     */
    void clearClipboard() throws StructureException {
      assert spec.getClipboardSessionId() != null;
      version = myForestService.getForestSource(spec).getCurrentVersion();
      forestUpdate = myClipboardManager.clear(spec.getClipboardSessionId());
      result = UpdateResultImpl.success();
    }

    boolean isSuccess() { return result instanceof UpdatableForestSource.UpdateResult.Success; }
    boolean isErrors() { return result instanceof UpdatableForestSource.UpdateResult.Errors; }
    boolean isInteraction() { return result instanceof UpdatableForestSource.UpdateResult.Interaction; }

    /**
     * When nothing is cached, the update is fetched once from ufs relative to the step's starting
     * version and then reused.
     */
    VersionedForestUpdate getForestUpdate() {
      if (forestUpdate == null) {
        forestUpdate = (VersionedForestUpdate) ufs.getUpdate(version);
      }
      return forestUpdate;
    }

    /**
     * Prefers the step's own fragment, whose rows may not be known to RowManager, and falls back
     * to RowManager otherwise. Row id 0 or a missing row yields a plain "row N" text with no URL.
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
     * Counts the moved or removed rows, or the size of the added or copied fragment. The count
     * stays 0 if the visitor throws.
     */
    int getItemCount() {
      assert update != null;
      final int[] result = {0};
      try {
        update.accept(new Update.Visitor() {
          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Remove remove) {
            result[0] = remove.getRowIds().size();
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Move move) {
            result[0] = move.getRowIds().size();
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Add add) {
            result[0] = add.getFragment().getForest().size();
          }

          @Override
          public void visit(@NotNull UpdatableForestSource.Update.Copy copy) {
            result[0] = copy.getFragment().getForest().size();
          }
        });
      } catch (StructureException ignored) {
      }
      return result[0];
    }
  }
}
