/*
 * Serves two JSON endpoints, one that creates or places an item as a new row in an updatable
 * forest and one that edits an existing item, and runs each as an asynchronous "generator" job.
 * Creation first tries the addition with dry-run parameters, which lets the forest source refuse
 * it or ask questions before anything is created. It then creates the item and checks whether a
 * generator has already put a row for it into the forest. If none has, it inserts the row itself.
 * Both endpoints finish by sending the forest and item changes made since the versions the client
 * last saw, so the client can catch up in one round trip.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestChange;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.forest.ImmutableItemForest;
import com.almworks.jira.structure.api2g.item.CreatableItemType;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.itemtracker.ItemVersionUpdate;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.SimpleRow;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.AppliedEffectBatch;
import com.almworks.jira.structure.api2g.v2.EffectProblem;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.InteractionParameter;
import com.almworks.jira.structure.api2g.v2.InteractionParameterValue;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.rest.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest2g.data.RestCreateItemRequest;
import com.almworks.jira.structure.rest2g.data.RestCreateItemResponse;
import com.almworks.jira.structure.rest2g.data.RestEffectBatch;
import com.almworks.jira.structure.rest2g.data.RestEffectProblem;
import com.almworks.jira.structure.rest2g.data.RestInteraction;
import com.almworks.jira.structure.rest2g.data.RestItemSpec;
import com.almworks.jira.structure.rest2g.data.RestUpdateError;
import com.almworks.jira.structure.rest2g.data.RestUpdateItemRequest;
import com.almworks.jira.structure.rest2g.data.RestUpdateItemResponse;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.UpdateResultImpl;
import com.almworks.jira.structure.services.generator.ConsumesNewItems;
import com.almworks.jira.structure.services.generator.GeneratorAction;
import com.almworks.jira.structure.services.generator.GeneratorDriver;
import com.almworks.jira.structure.services.generator.Outcome;
import com.almworks.jira.structure.services.item.StructureOwnedItemType;
import com.almworks.jira.structure.services.item.UpdatableItemType;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.almworks.jira.structure.services2g.row.TransientRow;
import com.almworks.jira.structure.services2g.typereg.ItemTypeRegistry;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.ItemDisplayable;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/item")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@AnonymousAllowed
public class ItemResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(ItemResource.class);
  // Interaction parameter id offered to the client when the dry run fails for an item type that is
  // not structure-owned. A request that carries this parameter as true skips the dry run in
  // createAndInsertItem.
  public static final String CREATE_ANYWAY = "0:CreateAnyway";

  private final ForestService myForestService;
  private final ExtensionService myExtensionService;
  private final ItemTracker myItemTracker;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final RowManager myRowManager;
  private final ItemResolver myItemResolver;
  private final StructureAttributeService myAttributeService;
  private final StructureJobManager myJobManager;
  private final StructureStatisticsManager myStatisticsManager;

  public ItemResource(StructurePluginHelper helper, ForestService forestService, ExtensionService extensionService,
    ItemTracker itemTracker, ItemTypeRegistry itemTypeRegistry, RowManager rowManager, ItemResolver itemResolver,
    StructureAttributeService attributeService, StructureJobManager jobManager, StructureStatisticsManager statisticsManager) {
    super(helper);
    myForestService = forestService;
    myExtensionService = extensionService;
    myItemTracker = itemTracker;
    myItemTypeRegistry = itemTypeRegistry;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
    myAttributeService = attributeService;
    myJobManager = jobManager;
    myStatisticsManager = statisticsManager;
  }

  // The request's forest spec is parsed inside callable(), before the job body is built, so a
  // malformed spec fails at that point and not inside the asynchronous call.
  @POST
  @Path("/create")
  public RestCreateItemResponse createItem(RestCreateItemRequest request)
    throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException
  {
    return async(request, myJobManager, "generator",
      new AsyncRequest<RestCreateItemRequest, RestCreateItemResponse>() {
        @NotNull
        @Override
        public CallableE<RestCreateItemResponse, ?> callable(@NotNull final RestCreateItemRequest request)
          throws StructureException, InvalidDataException
        {
          final ForestSpec forestSpec = ForestSpec.fromRest(request.forest.spec);
          return new CallableE<RestCreateItemResponse, Exception>() {
            @Override
            public RestCreateItemResponse call() throws Exception {
              return createItem0(request, forestSpec);
            }
          };
        }
      });
  }

  // Runs inside the job. Both update snapshots are taken after the insertion, so the response
  // includes the new row and the new item, along with anything else that changed since the
  // client's versions.
  private RestCreateItemResponse createItem0(RestCreateItemRequest request, ForestSpec forestSpec)
    throws StructureException
  {
    final ForestSource forestSource = myForestService.getForestSource(forestSpec);
    myStatisticsManager.addUniqueUserCountAsync("activeUser");
    // Only an UpdatableForestSource accepts Add and Move updates, and every later step applies one
    // of them.
    if (!(forestSource instanceof UpdatableForestSource))
      throw StructureError.INVALID_PARAMETER.withMessage("Forest source is not updatable");

    RestCreateItemResponse response = createAndInsertItem(request, (UpdatableForestSource) forestSource);

    // Each request carries two versions, one for the forest and one for items, and each update is
    // computed from its own version. The cast assumes the source returns a VersionedForestUpdate.
    final VersionedForestUpdate forestUpdate = (VersionedForestUpdate) forestSource.getUpdate(request.forest.version.toModel());
    final ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(request.items.version.toModel());

    ItemSerializer serializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    response.forestUpdates = Collections.singletonList(serializer.buildForestUpdate(request.forest.spec, request.forest.version, forestUpdate));
    response.itemsUpdate = serializer.buildItemsUpdate(itemsUpdate);
    response.itemTypes = serializer.flushItemTypes();
    response.extensionData = getExtensionData(myExtensionService);
    return response;
  }

  // Chooses between two paths: placing an existing item, when request.item.itemId is given, or
  // creating a new one. Each path ends with either reusing a row that a generator added or
  // inserting the row directly. Any early return already holds form errors, a question or an error
  // meant for the client.
  @NotNull
  private RestCreateItemResponse createAndInsertItem(RestCreateItemRequest request, UpdatableForestSource ufs)
    throws StructureException
  {
    VersionedForest latest = ufs.getLatest();
    DataVersion forestVersion = request.forest.version.toModel();
    // Row ids sent by the client that are transient are only meaningful in the forest version the
    // client had. If any of under, after or before is transient and the signatures differ, every
    // Add or Move is refused. Requests that use only permanent coordinates pass even when the
    // signatures differ.
    boolean signatureOk = latest.getVersion().getSignature() == forestVersion.getSignature() || !hasTransientCoordinates(request);
    long rowId = StructureUtil.nnl(request.rowId);
    long under = StructureUtil.nnl(request.under);
    long after = StructureUtil.nnl(request.after);
    long semantics = StructureUtil.nnl(request.semantics);

    // Filled only by dryRun, with the row id of the extender that handled the simulated addition.
    // It stays empty for existing items.
    Set<Long> handlingExtenders = Sets.newHashSet();

    ItemIdentity itemId;
    DataVersion beforeNewItem;
    // An existing item skips the dry run and the creation step. Generator rows are then searched
    // among all changes made since the client's forest version.
    if (StringUtils.isNotBlank(request.item.itemId)) {
      try {
        itemId = ItemIdentity.parse(request.item.itemId);
      } catch (ParseException e) {
        throw StructureError.INVALID_PARAMETER.causedBy(e).withMessage(e.getMessage());
      }
      beforeNewItem = forestVersion;
    } else {
      CreatableItemType itemType = getCreatableItemType(request.item);
      // The dry run is skipped when the client has already confirmed CREATE_ANYWAY. A non-null
      // dry-run result stops the whole request before any item exists.
      if (!StructureUtil.getSingleParameterBoolean(request.parameters, CREATE_ANYWAY)) {
        RestCreateItemResponse dryRunResponse = dryRun(request, ufs, signatureOk, rowId, semantics, handlingExtenders, itemType);
        if (dryRunResponse != null)
          return dryRunResponse;
      }
      ErrorCollection errors = new SimpleErrorCollection();
      itemId = createItem(itemType, request.item, errors);
      if (itemId == null || errors.hasAnyErrors())
        return errorResponse(errors);
      // The forest version is captured before createItem runs. The search that follows therefore
      // sees only forest changes made after the item was created, which is where generator-added
      // rows would show up.
      beforeNewItem = latest.getVersion();
    }
    // A generator reacting to the new item may already have added a matching row. Using that row
    // avoids showing the item twice.
    RestCreateItemResponse itemInsertedByGeneratorResponse =
      searchForGeneratedRow(request, ufs, latest, signatureOk, rowId, under, after, semantics, itemId, beforeNewItem, handlingExtenders);
    if (itemInsertedByGeneratorResponse != null) {
      return itemInsertedByGeneratorResponse;
    }
    return insertRow(request, ufs, signatureOk, rowId, semantics, itemId);
  }

  // Adds a single row for itemId, with the id and semantics the client proposed, at the request's
  // under/after/before position. The outcome of apply is translated into the response: an error, a
  // set of interactions, or success together with row-id replacements, effects and problems.
  private RestCreateItemResponse insertRow(RestCreateItemRequest request, UpdatableForestSource ufs, boolean signatureOk,
    long rowId, long semantics, ItemIdentity itemId)
  {
    RestCreateItemResponse response = new RestCreateItemResponse();
    response.itemId = itemId.toString();

    UpdatableForestSource.Update.Add add = createAdd(request, new SimpleRow(rowId, itemId, semantics, myItemResolver));

    // On a signature mismatch the Add is never applied. The error is made up here and uses the
    // same shape as a real apply error.
    if (!signatureOk) {
      setAddError(response, add,
        UpdateResultImpl.errors(StructureError.INVALID_PARAMETER.forRow(rowId).withLocalizedMessage("s.error.forest.signature-mismatch")),
        "s.ext.gen.create.add-error-signature");
    } else {
      UpdatableForestSource.UpdateResult result = ufs.apply(add, request.parameters);
      if (result instanceof UpdatableForestSource.UpdateResult.Errors)
        setAddError(response, add, (UpdatableForestSource.UpdateResult.Errors) result, "s.ext.gen.create.add-error");
      else if (result instanceof UpdatableForestSource.UpdateResult.Interaction) {
        setInteractions(response, add, (UpdatableForestSource.UpdateResult.Interaction) result);
      } else if (result instanceof UpdatableForestSource.UpdateResult.Success) {
        response.successfulActions++;
        // The forest source may store the row under another id than the one the client proposed.
        // Both lists are filled from the same map's key and value iterators, so the client can
        // match each old id to its new one by position.
        LongLongMap replacements = UpdateResultImpl.getRowIdReplacements(result);
        if (replacements != null) {
          response.oldRowIds = LongArray.copy(replacements.keysIterator()).toList();
          response.newRowIds = LongArray.copy(replacements.valuesIterator()).toList();
        }
        response.effects = new ArrayList<RestEffectBatch>();
        for (AppliedEffectBatch batch : ((UpdatableForestSource.UpdateResult.Success) result).getAppliedEffects()) {
          response.effects.add(RestEffectBatch.fromAppliedBatch(batch));
        }
        response.problems = new ArrayList<RestEffectProblem>();
        for (EffectProblem problem : ((UpdatableForestSource.UpdateResult.Success) result).getEffectProblems()) {
          response.problems.add(RestEffectProblem.fromEffectProblem(problem));
        }
      }
    }
    return response;
  }

  // Returns null when no generator-created row can be reused. Otherwise it returns a response that
  // maps the client's proposed rowId to the row that was found, moving that row first if needed.
  @Nullable
  private RestCreateItemResponse searchForGeneratedRow(RestCreateItemRequest request, UpdatableForestSource ufs,
    VersionedForest latest, boolean signatureOk,
    long rowId, long under, long after, long semantics, ItemIdentity itemId, DataVersion beforeNewItem, Set<Long> handlingExtenders)
  {
    // Generator-created rows above `under` can be rebuilt with new transient ids. Matching is
    // therefore done by the nearest ancestor that is not generator-created. Example: if `under` is
    // a transient row whose parent is a permanent row 7, then staticUnder is 7.
    long staticUnder = findStaticUnder(under, latest.getForest());
    RestCreateItemResponse response = new RestCreateItemResponse();
    VersionedForestUpdate afterNewItem = (VersionedForestUpdate) ufs.getUpdate(beforeNewItem);
    long rowIdFound = findNewRow(afterNewItem, itemId, semantics, staticUnder);
    // If extenders handled the dry run, a row that they did not create is rejected. The code then
    // falls through to insertRow.
    if (rowIdFound != 0 && !extenderNeedsInsert(rowIdFound, handlingExtenders)) {
      Forest forest = afterNewItem.getLatest().getForest();
      long under0 = forest.getParent(rowIdFound);
      long after0 = forest.getPrecedingSibling(rowIdFound);
      // The found row sits where the generator put it. It is moved only when its parent or
      // preceding sibling differs from what the client asked for.
      if ((under0 != under || after0 != after)) {
        // fix position of the row found
        if (signatureOk) {
          UpdatableForestSource.Update.Move move =
            new UpdatableForestSource.Update.Move(LongArray.create(rowIdFound), under, after, StructureUtil.nnl(request.before));
          UpdatableForestSource.UpdateResult result = ufs.apply(move, request.parameters);
          // A Move can give the row a new id. Following the replacement keeps newRowIds pointing
          // at the row that exists after the move.
          LongLongMap replacements = UpdateResultImpl.getRowIdReplacements(result);
          if (replacements != null && replacements.containsKey(rowIdFound))
            rowIdFound = replacements.get(rowIdFound);
        }
      }
      response.successfulActions++;
      // Because no Add ran here, successfulActions is set by hand so the client treats the found
      // row as its inserted row.
      response.oldRowIds = Collections.singletonList(rowId);
      response.newRowIds = Collections.singletonList(rowIdFound);
      response.itemId = itemId.toString();
      return response;
    }
    return null;
  }

  // Simulates the Add with a dummy row so the forest source and generators can react without a
  // real item. Returns null when creation should go ahead. That happens on success, and also on an
  // interaction raised by a generator that consumes new items. Any other outcome ends the request
  // with an error, a question or interactions.
  @Nullable
  private RestCreateItemResponse dryRun(
    RestCreateItemRequest request, UpdatableForestSource ufs, boolean signatureOk, long rowId, long semantics, Set<Long> handlingExtenders,
    CreatableItemType itemType)
    throws StructureException
  {
    RestCreateItemResponse response = new RestCreateItemResponse();
    ErrorCollection errors = new SimpleErrorCollection();
    StructureRow dummyRow = createDummyRow(itemType, rowId, semantics, request.item, errors);
    if (dummyRow == null || errors.hasAnyErrors())
      return errorResponse(errors);
    UpdatableForestSource.Update.Add add = createAdd(request, dummyRow);

    UpdatableForestSource.UpdateResult result;
    String errorKey;
    // The apply call gets a copy of the parameters with both dryRun and newItem set to true, so
    // the forest source can tell this is a simulation of adding a new item.
    if (signatureOk) {
      result = ufs.apply(add, newItem(dryRun(request.parameters)));
      errorKey = "s.ext.gen.create.dry-run-error";
    } else {
      result = UpdateResultImpl.errors(
        StructureError.INVALID_PARAMETER.forRow(rowId).withLocalizedMessage("s.error.forest.signature-mismatch"));
      errorKey = "s.ext.gen.create.dry-run-error-signature";
    }

    // A structure-owned item type receives a plain error. Any other type gets a question that the
    // user can override with CREATE_ANYWAY.
    if (result instanceof UpdatableForestSource.UpdateResult.Errors) {
      if (itemType instanceof StructureOwnedItemType)
        return setAddError(response, add, (UpdatableForestSource.UpdateResult.Errors) result, errorKey);
      else
        return setDryRunAddQuestion(response, add, (UpdatableForestSource.UpdateResult.Errors) result, errorKey);
    } else if (result instanceof UpdatableForestSource.UpdateResult.Interaction) {
      UpdatableForestSource.UpdateResult.Interaction interaction = (UpdatableForestSource.UpdateResult.Interaction) result;
      // An interaction raised by a primary generator annotated ConsumesNewItems is not passed to
      // the client. Creation continues, and searchForGeneratedRow then looks for the row that
      // generator adds.
      if (!isConflictWithNewItemConsumer(interaction))
        return setInteractions(response, add, interaction);
    } else if (result instanceof UpdateResultImpl.Success) {
      // Only the first extender that HANDLED an ADD, COPY or MOVE is recorded, because the loop
      // breaks after one match.
      for (GeneratorAction action : ((UpdateResultImpl.Success) result).getGeneratorActions()) {
        GeneratorAction.UpdateType updateType = action.getUpdateType();
        if (action.getType() == GeneratorAction.GeneratorType.EXTENDER && action.getOutcome() == Outcome.HANDLED &&
          (updateType == GeneratorAction.UpdateType.ADD || updateType == GeneratorAction.UpdateType.COPY || updateType == GeneratorAction.UpdateType.MOVE))
        {
          handlingExtenders.add(action.getRowId());
          break;
        }
      }
    }
    return null;
  }

  // Decides whether a row found in the forest has to be ignored in favour of a direct insert. With
  // no handling extenders, the found row is always accepted.
  private boolean extenderNeedsInsert(long rowId, @NotNull Set<Long> handlingExtenders) {
    if (CollectionUtils.isEmpty(handlingExtenders)) {
      return false;
    }
    StructureRow row = myRowManager.getRow(rowId);
    long creatorId = 0L;
    try {
      // Follows the chain of transient rows back to a non-transient or missing row. The creator id
      // kept is the one from the last transient row reached. A non-positive original id ends the
      // walk.
      while (row instanceof TransientRow) {
        TransientRow tr = (TransientRow) row;
        creatorId = tr.getCreatorId();
        long originalId = tr.getOriginalId();
        row = originalId > 0 ? myRowManager.getRow(originalId) : null;
      }
    } catch (MissingRowException e) {
      logger.warn("cannot trace back to original item " + row.getRowId() + ":" + rowId, e);
      return false;
    }
    // The insert is needed when the row was not created by a generator (creator 0), or when it was
    // created by something other than the extender that handled the dry run.
    return creatorId == 0L || !handlingExtenders.contains(creatorId);
  }

  // Transient ids belong to one forest version, so only these three coordinates decide whether a
  // signature mismatch matters.
  private boolean hasTransientCoordinates(RestCreateItemRequest request) {
    return IdPartitioning.isTransientId(StructureUtil.nnl(request.under))
      || IdPartitioning.isTransientId(StructureUtil.nnl(request.after))
      || IdPartitioning.isTransientId(StructureUtil.nnl(request.before));
  }

  // Returns the closest row on the path to `under`, starting with under itself, whose original row
  // has no creator. Returns 0 when under is 0, when the path is empty, or when every row on the
  // path was created by a generator.
  private long findStaticUnder(long under, Forest forest) {
    if (under == 0)
      return 0;
    LongArray path = forest.getPath(under);
    if (path.isEmpty())
      return 0;
    // getPath runs from the root downward. Reversing it makes the first match the ancestor nearest
    // to `under`.
    path.reverse();
    for (LongIterator it : path) {
      StructureRow row = getOriginalRow(it.value());
      if (TransientRow.getCreatorId(row) == 0)
        return it.value();
    }
    return 0;
  }

  // Follows original ids until reaching a row that has none, which gives the row that a chain of
  // transient copies started from.
  private StructureRow getOriginalRow(long rowId) {
    StructureRow row = myRowManager.getRow(rowId);
    while (TransientRow.getOriginalId(row) != 0)
      row = myRowManager.getRow(TransientRow.getOriginalId(row));
    return row;
  }

  // Resolves request.item.type to an item type that can create items. A missing, unknown or
  // non-creatable type becomes an INVALID_PARAMETER error.
  @NotNull
  private CreatableItemType getCreatableItemType(RestItemSpec itemSpec) throws StructureException {
    if (StringUtils.isBlank(itemSpec.type))
      throw StructureError.INVALID_PARAMETER.withMessage("Item type is required");
    try {
      StructureItemType itemType = myExtensionService.getStructureItemTypes().getItemType(itemSpec.type);
      if (itemType == null)
        throw StructureError.INVALID_PARAMETER.withMessage("Item type " + itemSpec.type + " is not found");
      if (!(itemType instanceof CreatableItemType))
        throw StructureError.INVALID_PARAMETER.withMessage("Item type " + itemSpec.type + " does not support item creation");
      return (CreatableItemType) itemType;
      
    } catch (StructureException e) {
      throw e;

    } catch (Exception | LinkageError e) {
      logger.warn("Error creating item of type " + itemSpec.type, e);
      throw StructureError.INTERNAL_ERROR.causedBy(e).withMessage(e.getMessage());
    }
  }

  // Builds a row that stands for the item before it exists, for use in the dry run. It may return
  // null only when errors were recorded, and the caller turns those errors into form errors.
  private StructureRow createDummyRow(CreatableItemType itemType, long rowId, long semantics, RestItemSpec itemSpec,
    ErrorCollection errors)
    throws StructureException
  {
    try {
      StructureRow itemId = itemType.createDummyRow(rowId, semantics, itemSpec.values, errors);
      // A null result with no recorded errors would give the client nothing to show, so it is
      // reported as an internal error.
      if (itemId == null && !errors.hasAnyErrors())
        throw StructureError.INTERNAL_ERROR.withMessage("Item type " + itemSpec.type + " did not create dummy row");
      return itemId;
    } catch (StructureException e) {
      throw e;

    } catch (Exception | LinkageError e) {
      logger.warn("Error creating item of type " + itemSpec.type, e);
      throw StructureError.INTERNAL_ERROR.causedBy(e).withMessage(e.getMessage());
    }
  }

  // Creates the item from the submitted field values. As with the dummy row, null is allowed only
  // together with recorded errors.
  private ItemIdentity createItem(CreatableItemType itemType, RestItemSpec itemSpec, ErrorCollection errors)
    throws StructureException
  {
    try {
      ItemIdentity itemId = itemType.createItem(itemSpec.values, errors);
      if (itemId == null && !errors.hasAnyErrors())
        throw StructureError.INTERNAL_ERROR.withMessage("Item type " + itemSpec.type + " did not create an item");
      return itemId;
    } catch (StructureException e) {
      throw e;

    } catch (Exception | LinkageError e) {
      logger.warn("Error creating item of type " + itemSpec.type, e);
      throw StructureError.INTERNAL_ERROR.causedBy(e).withMessage(e.getMessage());
    }
  }

  // Wraps one row in a one-row forest at depth 0, then builds an Add for the request's
  // under/after/before coordinates. The row map ties the fragment's row id to the row so its item
  // can be resolved.
  @NotNull
  private UpdatableForestSource.Update.Add createAdd(RestCreateItemRequest request, StructureRow row) {
    // The single row gets depth 0, making it the root of the fragment that will be placed under
    // `under`.
    ArrayForest forest = new ArrayForest(LongArray.create(row.getRowId()), IntArray.create(0), true);
    ImmutableItemForest fragment =
      ImmutableItemForest.of(forest, ImmutableMap.<Long, StructureRow>of(row.getRowId(), row));
    UpdatableForestSource.Update.Add add = new UpdatableForestSource.Update.Add(fragment,
      StructureUtil.nnl(request.under), StructureUtil.nnl(request.after), StructureUtil.nnl(request.before));
    return add;
  }

  // Copies the map before setting the flag so request.parameters is left unchanged for the real
  // apply that follows. The HashMap constructor throws if params is null.
  private Map<String, Object> dryRun(Map<String, Object> params) {
    params = new HashMap<String, Object>(params);
    params.put("dryRun", true);
    return params;
  }

  private Map<String, Object> newItem(Map<String, Object> params) {
    params = new HashMap<String, Object>(params);
    params.put("newItem", true);
    return params;
  }

  // Copies the messages collected by the item type into the response as general form errors and
  // per-field errors.
  private RestCreateItemResponse errorResponse(ErrorCollection errors) {
    RestCreateItemResponse response = new RestCreateItemResponse();
    response.formErrors = new ArrayList<String>(errors.getErrorMessages());
    response.fieldErrors = new LinkedHashMap<String, String>(errors.getErrors());
    return response;
  }

  // Turns a dry-run error into a yes/no question. It shows the error inside a localized message,
  // with a single possible value, true, for CREATE_ANYWAY.
  private RestCreateItemResponse setDryRunAddQuestion(
    RestCreateItemResponse response, UpdatableForestSource.Update.Add add, UpdatableForestSource.UpdateResult.Errors result, String i18nKey)
  {
    I18nHelper i18n = myHelper.getI18n();
    RestInteraction ri = new RestInteraction();
    ri.row = result.getRowId();
    ri.message = i18nKey == null ? result.getMessage() : i18n.getText(i18nKey, result.getMessage());
    // When the client answers, the request comes back with this parameter set to true, and the dry
    // run is skipped.
    ri.parameter = CREATE_ANYWAY;
    ItemDisplayable displayable = StructureUtil.getItemDisplayable(add.getFragment(), myAttributeService);
    ri.itemDescription = displayable.getDescription();
    ri.itemUrl = displayable.getUrl();
    ri.itemCount = 1;
    RestInteraction.RestInteractionValue riv = new RestInteraction.RestInteractionValue();
    riv.value  = true;
    riv.iconHtml = null;
    riv.message = i18n.getText("s.ext.gen.create.anyway");
    riv.possible = true;
    ri.values = Collections.singletonList(riv);

    response.updateError = new RestUpdateError();
    response.updateError.interactions = Collections.singletonList(ri);
    return response;
  }

  // Wraps an apply error in the response. When i18nKey is given, the error message is embedded in
  // that localized text. The error is then tagged with the description and link of the item being
  // added.
  private RestCreateItemResponse setAddError(
    RestCreateItemResponse response, UpdatableForestSource.Update.Add add, UpdatableForestSource.UpdateResult.Errors result, String i18nKey)
  {
    RestUpdateError rue = RestUpdateError.error(result);
    if (i18nKey != null)
      rue.error.message = myHelper.getI18n().getText(i18nKey, rue.error.message);
    ItemDisplayable displayable = StructureUtil.getItemDisplayable(add.getFragment(), myAttributeService);
    rue.error.itemDescription = displayable.getDescription();
    rue.error.itemUrl = displayable.getUrl();
    rue.error.itemCount = 1;
    response.updateError = rue;
    return response;
  }

  // Looks for a "0:PrimaryGenerator" interaction whose possible values include a positive row id
  // of a generator annotated ConsumesNewItems. Such a generator is expected to place the new item
  // itself.
  private boolean isConflictWithNewItemConsumer(UpdatableForestSource.UpdateResult.Interaction result) {
    for (InteractionParameter p : result.getParameters()) {
      if (p.getParameterId().equals("0:PrimaryGenerator")) {
        for (InteractionParameterValue v : p.getValues()) {
          if (v.isPossible() && v.getValue() instanceof Number) {
            long rowId = ((Number) v.getValue()).longValue();
            if (rowId > 0) {
              // Only rows that have a GeneratorDriver item count. The driver's generator class is
              // then checked for the annotation.
              GeneratorDriver driver = ((GeneratorDriver)myRowManager.getRow(rowId, true).getItem(GeneratorDriver.class));
              if (driver != null && driver.getGenerator().getClass().isAnnotationPresent(ConsumesNewItems.class)) {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  // Passes the forest source's interactions to the client, marking each one with the single item
  // being added.
  private RestCreateItemResponse setInteractions(RestCreateItemResponse response, UpdatableForestSource.Update.Add add,
    UpdatableForestSource.UpdateResult.Interaction result)
  {
    response.updateError = RestUpdateError.interaction(result);
    for (RestInteraction interaction : response.updateError.interactions) {
      ItemDisplayable displayable = StructureUtil.getItemDisplayable(add.getFragment(), myAttributeService);
      interaction.itemDescription = displayable.getDescription();
      interaction.itemUrl = displayable.getUrl();
      interaction.itemCount = 1;
    }
    return response;
  }

  // Searches forest changes made after beforeNewItem for a transient row added with this item and
  // semantics. When staticUnder is not 0, the row must also sit beneath the same static ancestor.
  // Returns the first match, or 0 when there is none or when the update is not incremental.
  private long findNewRow(VersionedForestUpdate afterNewItem, ItemIdentity itemId, long semantics, long staticUnder) {
    // A full, non-incremental update has no list of Add changes, so nothing can be matched and the
    // result is 0.
    if (afterNewItem.isIncremental()) {
      Forest forest = afterNewItem.getLatest().getForest();
      for (ForestChange change : afterNewItem.asIncremental().getUpdates()) {
        if (change instanceof ForestChange.Add) {
          ForestChange.Add add = (ForestChange.Add) change;
          for (LongIterator it : add.getAddedForest().getRows()) {
            if (IdPartitioning.isTransientId(it.value())) {
              StructureRow row = myRowManager.getRow(it.value());
              // The static ancestor of the change's parent is computed in the latest forest, the
              // same one searchForGeneratedRow uses to check the position.
              if (itemId.equals(row.getItemId()) && semantics == row.getSemantics() &&
                (staticUnder == 0 || findStaticUnder(add.getUnder(), forest) == staticUnder))
              {
                // maybe what we're looking for
                return it.value();
              }
            }
          }
        }
      }
    }
    // nothing found
    return 0;
  }

  // Uses the same asynchronous pattern as createItem. The forest spec is parsed before the job
  // body is built.
  @POST
  @Path("/update")
  public RestUpdateItemResponse updateItem(RestUpdateItemRequest request)
    throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException
  {
    return async(request, myJobManager, "generator",
      new AsyncRequest<RestUpdateItemRequest, RestUpdateItemResponse>() {
        @NotNull
        @Override
        public CallableE<RestUpdateItemResponse, ?> callable(@NotNull final RestUpdateItemRequest request)
          throws StructureException, InvalidDataException
        {
          final ForestSpec forestSpec = ForestSpec.fromRest(request.forest.spec);
          return new CallableE<RestUpdateItemResponse, Exception>() {
            @Override
            public RestUpdateItemResponse call() throws Exception {
              return updateItem(request, forestSpec);
            }
          };
        }
      });
  }

  // Field validation problems from the item type are returned as form errors with success set to
  // false. Update snapshots are still included either way, so the client catches up even when the
  // update fails.
  private RestUpdateItemResponse updateItem(RestUpdateItemRequest request, ForestSpec forestSpec) throws StructureException {
    RestUpdateItemResponse response = new RestUpdateItemResponse();
    ErrorCollection errors = new SimpleErrorCollection();
    updateItem(request.item, errors);
    if (errors.hasAnyErrors()) {
      response.success = false;
      response.formErrors = new ArrayList<String>(errors.getErrorMessages());
      response.fieldErrors = new LinkedHashMap<String, String>(errors.getErrors());
    } else {
      response.success = true;
    }

    // The item update is serialized before the forest update. Both go through the same serializer,
    // so item types are flushed into the response once.
    final ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(request.items.version.toModel());
    ItemSerializer serializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    response.itemsUpdate = serializer.buildItemsUpdate(itemsUpdate);
    response.itemTypes = serializer.flushItemTypes();
    response.successfulActions++;
    response.extensionData = getExtensionData(myExtensionService);

    final ForestSource forestSource = myForestService.getForestSource(forestSpec);
    final VersionedForestUpdate forestUpdate = (VersionedForestUpdate) forestSource.getUpdate(request.forest.version.toModel());
    response.forestUpdates = Collections.singletonList(
      serializer.buildForestUpdate(request.forest.spec, request.forest.version, forestUpdate));

    return response;
  }
  
  // Parses the item identity and resolves the item type from it. Only UpdatableItemType supports
  // changes. Validation problems go into errors, and failures become INVALID_PARAMETER or
  // INTERNAL_ERROR exceptions.
  private void updateItem(RestItemSpec itemSpec, ErrorCollection errors) throws StructureException {
    if (StringUtils.isBlank(itemSpec.itemId))
      throw StructureError.INVALID_PARAMETER.withMessage("Item ID is required");
    ItemIdentity itemId;
    try {
      itemId = ItemIdentity.parse(itemSpec.itemId);
    } catch (ParseException e) {
      throw StructureError.INVALID_PARAMETER.causedBy(e).withMessage(e.getMessage());
    }

    try {
      // The type is looked up from the parsed identity, not from itemSpec.type as in creation.
      StructureItemType itemType = myExtensionService.getStructureItemTypes().getItemType(itemId);
      if (itemType == null)
        throw StructureError.INVALID_PARAMETER.withMessage("Item type " + itemId.getItemType() + " is not found");
      if (!(itemType instanceof UpdatableItemType))
        throw StructureError.INVALID_PARAMETER.withMessage("Item type " + itemId.getItemType() + " does not support item updates");

      myStatisticsManager.addUniqueUserCountAsync("activeUser");

      ((UpdatableItemType) itemType).updateItem(itemId, itemSpec.values, errors);

    } catch (StructureException e) {
      throw e;

    } catch (Exception | LinkageError e) {
      logger.warn("Error updating item " + itemId.toString(), e);
      throw StructureError.INTERNAL_ERROR.forItem(itemId).causedBy(e).withMessage(e.getMessage());
    }
  }
}
