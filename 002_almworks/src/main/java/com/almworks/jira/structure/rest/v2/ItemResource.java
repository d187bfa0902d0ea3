/*
 * Serves the /item REST endpoints that create an item and place it in a forest, or update an
 * existing item, each run as an async job. Creation checks that the forest source accepts actions.
 * It then resolves an existing item or builds a new one from a dummy row, dry-running the add
 * first unless the client answered the CreateAnyway question. If a generator has already put a row
 * for the item among the new forest changes, that row is reused and moved; otherwise a real Add is
 * applied. Both endpoints return forest and item updates computed from the client's versions after
 * the change.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch;
import com.almworks.jira.structure.api.forest.action.EffectProblem;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.action.Interaction;
import com.almworks.jira.structure.api.forest.action.InteractionParameter;
import com.almworks.jira.structure.api.forest.action.InteractionParameterValue;
import com.almworks.jira.structure.api.forest.action.StructureInteractionException;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.item.UpdatableItemType;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.effect.RestEffectBatch;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.ItemDisplayable;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.extension.generator.ConsumesNewItems;
import com.almworks.jira.structure.forest.action.ActionResults;
import com.almworks.jira.structure.forest.action.GeneratorAction;
import com.almworks.jira.structure.forest.action.Outcome;
import com.almworks.jira.structure.forest.gfs.ExtenderDriver;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.itemproperty.ItemPropertyEditor;
import com.almworks.jira.structure.itemproperty.note.ItemPropertyEditors;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestCreateItemRequest;
import com.almworks.jira.structure.rest.v2.data.RestCreateItemResponse;
import com.almworks.jira.structure.rest.v2.data.RestEffectProblem;
import com.almworks.jira.structure.rest.v2.data.RestInteraction;
import com.almworks.jira.structure.rest.v2.data.RestItemSpec;
import com.almworks.jira.structure.rest.v2.data.RestUpdateError;
import com.almworks.jira.structure.rest.v2.data.RestUpdateItemRequest;
import com.almworks.jira.structure.rest.v2.data.RestUpdateItemResponse;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

import static com.almworks.jira.structure.api.util.StructureUtil.getSingleParameterBoolean;
import static com.almworks.jira.structure.api.util.StructureUtil.nnl;
import static org.apache.commons.lang.StringUtils.isNotBlank;

@Path("/item")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class ItemResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(ItemResource.class);
  /**
   * Interaction parameter id offered by setDryRunAddQuestion; when the client sends it back as
   * true, createAndInsertItem skips the dry run and creates the item anyway.
   */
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
  private final ItemPropertyEditors myItemPropertyEditors;

  /**
   * Only stores the injected services; no work is done until a request arrives.
   */
  public ItemResource(StructurePluginHelper helper, ForestService forestService, ExtensionService extensionService,
    ItemTracker itemTracker, ItemTypeRegistry itemTypeRegistry, RowManager rowManager, ItemResolver itemResolver,
    StructureAttributeService attributeService, StructureJobManager jobManager,
    StructureStatisticsManager statisticsManager, ItemPropertyEditors itemPropertyEditors) {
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
    myItemPropertyEditors = itemPropertyEditors;
  }

  @POST
  @Path("/create")
  public RestCreateItemResponse createItem(RestCreateItemRequest request) throws StructureException,
    InvalidDataException, StructureJobException, ErrorResponseException
  {
    // The forest spec is parsed when the callable is built, before call() runs, so a malformed
    // spec fails there rather than inside createItem0.
    return async(request, myJobManager, "generator", new AsyncAwareResource.AsyncRequest<RestCreateItemRequest, RestCreateItemResponse>(this) {
      @Override
      @NotNull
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

  /**
   * The updates and extension data are computed only after the item is created and inserted, so
   * they already contain the new row and any generated changes.
   */
  private RestCreateItemResponse createItem0(RestCreateItemRequest request, ForestSpec forestSpec) throws StructureException {
    ForestSource forestSource = myForestService.getForestSource(forestSpec);

    myStatisticsManager.addUniqueUserCountAsync("activeUser");
    // Rejecting a non-actionable source here means no item is created when it could never be
    // inserted.
    if (!forestSource.isActionable()) {
      throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION
        .withMessage("Forest source does not accept actions");
    }

    statRequest(request);

    RestCreateItemResponse response = createAndInsertItem(request, forestSource);

    statResponse(response);

    // The forest and item updates are relative to the versions the client sent, so the client
    // receives everything that changed since its own view, including this insertion.
    DataVersion forestVersion = request.forest.version.toModel();
    VersionedForestUpdate forestUpdate = forestSource.getUpdate(forestVersion);
    DataVersion itemsVersion = request.items.version.toModel();
    ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(itemsVersion);

    // The serializer gathers item types while it builds both updates, so flushItemTypes has to
    // come after buildForestUpdate and buildItemsUpdate.
    ItemSerializer serializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    response.forestUpdates = Collections.singletonList(serializer.buildForestUpdate(request.forest.spec, request.forest.version, forestUpdate));
    response.itemsUpdate = serializer.buildItemsUpdate(itemsUpdate);
    response.itemTypes = serializer.flushItemTypes();
    response.extensionData = getExtensionData(myExtensionService, request.extensionRequests);
    return response;
  }

  /**
   * A blank item id means the item is created from field values rather than inserted by id, and
   * this is counted separately as an inline create.
   */
  private void statRequest(RestCreateItemRequest request) {
    myStatisticsManager.addTotalCountAndActiveUserAsync("createItem");
    if (StringUtils.isBlank(request.item.itemId)) {
      myStatisticsManager.addTotalCountAndActiveUserAsync("createItem.inline");
    }
  }

  /**
   * Outcomes are counted in priority order: form or field errors first, then an update error (a
   * forest error before an interaction), otherwise success; a success is also counted under
   * effects when any applied effect is external.
   */
  private void statResponse(RestCreateItemResponse response) {
    if (response.formErrors != null || response.fieldErrors != null) {
      myStatisticsManager.addTotalCountAndActiveUserAsync("createItem.errors.item");
    } else if (response.updateError != null) {
      if (response.updateError.error != null) {
        myStatisticsManager.addTotalCountAndActiveUserAsync("createItem.errors.forest");
      } else if (response.updateError.interactions != null) {
        myStatisticsManager.addTotalCountAndActiveUserAsync("createItem.interaction");
      }
    } else {
      myStatisticsManager.addTotalCountAndActiveUserAsync("createItem.success");
      boolean external = response.effects != null && response.effects.stream()
        .flatMap(b -> b.effects.stream())
        .anyMatch(e -> e.external);
      if (external) {
        myStatisticsManager.addTotalCountAndActiveUserAsync("createItem.success.effects");
      }
    }
  }

  @NotNull
  private RestCreateItemResponse createAndInsertItem(RestCreateItemRequest request, ForestSource forestSource)
    throws StructureException
  {
    VersionedForest latest = forestSource.getLatest();
    DataVersion forestVersion = request.forest.version.toModel();
    // True when the client's forest signature matches the latest, or when no coordinate is
    // transient. Example: under is a transient id and the signatures differ, so this is false; the
    // dry run then reports a signature mismatch and insertRow sets an error without applying
    // anything.
    boolean signatureOk = latest.getVersion().getSignature() == forestVersion.getSignature() || !hasTransientCoordinates(request);
    // there was an update. We're outside the lock. We don't know if the insertion parameters remained valid. No guarantee that our insertion won't lead an error.
    // The current implementation tries to create the item even if forest signatures are not quite compatible
    // If the item is created after corresponding row depending on its semantics was already generated in the forest,
    // then generated add-row will be reused (see findNewRow)

    long rowId = nnl(request.rowId);
    long under = nnl(request.under);
    long after = nnl(request.after);
    long semantics = nnl(request.semantics);

    // Filled by dryRun with the row ids of extenders that handled the trial add;
    // searchForGeneratedRow uses it to decide whether a generated row can stand in for the
    // insertion.
    Set<Long> handlingExtenders = Sets.newHashSet();
    ItemIdentity itemId;
    DataVersion beforeNewItem;
    // Existing item branch: the id is parsed and dry-run with structureOwned false; beforeNewItem
    // stays at the client's version, so generated rows are searched among all changes since the
    // client's view.
    if (isNotBlank(request.item.itemId)) {
      try {
        itemId = ItemIdentity.parse(request.item.itemId);
      } catch (ParseException e) {
        throw StructureErrors.INVALID_PARAMETER.causedBy(e).withMessage(e.getMessage());
      }
      // item inserted by creator
      // simply dry-run the structure with existing item
      // TODO add a special bypass for dummy items to not resolve item identity which can be heavy etc.
      ForestAction.Add add = createAdd(request, SimpleRow.create(rowId, itemId, semantics, myItemResolver));
      dryRun(request, forestSource, add, signatureOk, false, handlingExtenders);
      beforeNewItem = forestVersion;
    } else {
      // item inserted by gen. creating item
      // getting source item type
      CreatableItemType itemType = getCreatableItemType(request.item);

      ErrorCollection errors = new SimpleErrorCollection();

      // The dummy row stands for the item before it exists, so the add can be tried without
      // creating anything; a null row or collected errors end the request with form and field
      // errors.
      StructureRow dummyRow = createDummyRow(itemType, rowId, semantics, request.item, errors);
      if (dummyRow == null || errors.hasAnyErrors()) {
        return errorResponse(errors);
      }

      ForestAction.Add add = createAdd(request, dummyRow);

      // The parameter is absent on the first attempt, so the dry run happens; a question in its
      // response carries CREATE_ANYWAY, and the client's repeat request with it set to true comes
      // through here without a dry run.
      if (!getSingleParameterBoolean(request.parameters, CREATE_ANYWAY)) {
        // unless user decided he wants to create the item anyway, dry-run the update with the dummy row
        // there is no need to dry-run structure owned items as dry-run doesn't perform any removals
        // also it's hardly possible to get *other* errors than signature mismatch here as we don't really have
        // any existing item that we can conflict with (though, extenders may use transient row as parameters...)
        RestCreateItemResponse dryRunResponse = dryRun(request, forestSource, add, signatureOk, itemType instanceof StructureOwnedItemType, handlingExtenders);
        if (dryRunResponse != null) {
          // there's either an error or a question
          // we do not extract properties here (_extractItemPropertiesRecursively_) as
          // the horizontal format of _update_ and _create_ has extra flexibility and such wrappings may not work
          return  dryRunResponse;
        }
      }

      // Runs before createItem because it removes recognized "itemproperty." keys from the values
      // map, nested maps included, so the item type only receives its own fields.
      Map<ItemPropertyEditor, Object> itemProperties = extractItemPropertiesRecursively(request.item.values);

      // now, if there's no problem with the add, it's time to create the item
      itemId = createItem(itemType, request.item, errors);
      if (itemId == null || errors.hasAnyErrors()) {
        return errorResponse(errors);
      }

      // Properties are applied after creation because each editor needs the new item identity.
      updateProperties(ForestSpec.fromRest(request.forest.spec), itemId, itemProperties, errors);

      // the forest is definitely not ahead of the given version now
      // search updates for the added item row
      beforeNewItem = latest.getVersion();
    }

    // see if there's generated row of the item with the given ID, replace with "add" if necessary
    RestCreateItemResponse itemInsertedByGeneratorResponse = searchForGeneratedRow(request, forestSource, latest, signatureOk, rowId, under, after, semantics, itemId, beforeNewItem, handlingExtenders);
    if (itemInsertedByGeneratorResponse != null) return itemInsertedByGeneratorResponse;

    // insert item
    return insertRow(request, forestSource, signatureOk, rowId, semantics, itemId);
  }

  /**
   * Applies the real Add for the created or given item. A signature mismatch becomes an add error
   * without touching the forest. On success the row id replacements fill oldRowIds and newRowIds,
   * and the effects are copied. An interaction becomes a question, and any other
   * StructureException becomes an add error.
   */
  private RestCreateItemResponse insertRow(RestCreateItemRequest request, ForestSource forestSource, boolean signatureOk, long rowId, long semantics, ItemIdentity itemId) {
    RestCreateItemResponse response = new RestCreateItemResponse();
    response.itemId = itemId.toString();

    ForestAction.Add add = createAdd(request, SimpleRow.create(rowId, itemId, semantics, myItemResolver));
    if (!signatureOk) {
      StructureException error = StructureErrors.SIGNATURE_MISMATCH.forRow(rowId)
        .withLocalizedMessage("s.error.forest.signature-mismatch");
      setAddError(response, add, error, "s.ext.gen.create.add-error-signature");
    } else {
      try {
        // not a dry run
        ActionResult result = forestSource.apply(add, request.parameters);
        response.successfulActions++;
        LongLongMap replacements = result.getRowIdReplacements();
        if (replacements != null) {
          response.oldRowIds = LongArray.copy(replacements.keysIterator()).toList();
          response.newRowIds = LongArray.copy(replacements.valuesIterator()).toList();
        }

        setEffects(response, result);
      } catch (StructureInteractionException e) {
        setInteractions(response, add, e.getInteraction());
      } catch (StructureException e) {
        setAddError(response, add, e, "s.ext.gen.create.add-error");
      }
    }
    return response;
  }

  /**
   * Both lists are always assigned, even when empty, replacing any earlier value in the response.
   */
  private void setEffects(RestCreateItemResponse response, ActionResult result) {
    response.effects = new ArrayList<>();
    for (AppliedEffectBatch batch : result.getAppliedEffects()) {
      response.effects.add(RestEffectBatch.fromAppliedBatch(batch));
    }
    response.problems = new ArrayList<>();
    for (EffectProblem problem : result.getEffectProblems()) {
      response.problems.add(RestEffectProblem.fromEffectProblem(problem));
    }
  }

  @Nullable
  private RestCreateItemResponse searchForGeneratedRow(RestCreateItemRequest request, ForestSource forestSource, VersionedForest latest, boolean signatureOk, long rowId,
    long under, long after, long semantics, ItemIdentity itemId, DataVersion beforeNewItem, Set<Long> handlingExtenders) {
    // search for 'new-row' in added changes
    long staticUnder = findStaticUnder(under, latest.getForest());
    RestCreateItemResponse response = new RestCreateItemResponse();
    VersionedForestUpdate afterNewItem = forestSource.getUpdate(beforeNewItem);
    long rowIdFound = findNewRow(afterNewItem, itemId, semantics, staticUnder);
    // A found row is reused only when no handling extenders were recorded, or when its creator is
    // one of them; otherwise extenderNeedsInsert returns true and the caller applies a normal
    // insert.
    if (rowIdFound != 0 && !extenderNeedsInsert(rowIdFound, handlingExtenders)) {
      // there is a change, and there's no 'insert'
      // move the found row to the given place
      Forest forest = afterNewItem.getLatest().getForest();
      long under0 = forest.getParent(rowIdFound);
      long after0 = forest.getPrecedingSibling(rowIdFound);

      // if "under" were on transient path, it may accidentally point to static item under another root. That's not what we get after move since knowledge on transient hierarchy is lost. They can't be one item type anyway
      boolean insertedUnderAnotherRoot = under == staticUnder && under0 != staticUnder;

      // Moves only when the found row is not already at the requested parent and preceding
      // sibling, and only when the signature check passed.
      if ((under0 != under || after0 != after) && !insertedUnderAnotherRoot && signatureOk) {
        // do the move
        ForestAction.Move move = new ForestAction.Move(LongArray.create(rowIdFound), under, after, nnl(request.before));
        try {
          ActionResult result = forestSource.apply(move, request.parameters);
          LongLongMap replacements = result.getRowIdReplacements();
          // The move may replace the row's id, so the id reported to the client is the one after
          // replacement.
          if (replacements != null && replacements.containsKey(rowIdFound)) {
            rowIdFound = replacements.get(rowIdFound);
          }
          setEffects(response, result);
        } catch (StructureException se) {
          // the new item was added but not moved - do not consider this an error
        }
      }
      // Counted as successful even if the move failed; the client's placeholder rowId is mapped to
      // the generated row that now shows the item.
      response.successfulActions++;
      response.oldRowIds = Collections.singletonList(rowId);
      response.newRowIds = Collections.singletonList(rowIdFound);
      response.itemId = itemId.toString();
      return response;
    }
    return null;
  }

  /**
   * Dry run for add action
   * @param structureOwned if true, the item is structure-owned, i.e. its deletion is equivalent to unlinking from the structure.
   *                       See {@link StructureOwnedItemType}
   * @return null if there's no error, the response containing the question if there's a question, or the response with
   * the error if the item is structure-owned and the dry run failed
   */
  @Nullable("null means ok; !null means error/question")
  private RestCreateItemResponse dryRun(RestCreateItemRequest request, ForestSource forestSource, ForestAction.Add add,
    boolean signatureOk, boolean structureOwned, Set<Long> handlingExtenders) throws StructureException
  {
    // The fragment always comes from createAdd, which builds exactly one row.
    assert add.getFragment().getForest().size() == 1 : add;
    // Chosen before the throw so that the catch below builds its message from the
    // signature-specific key.
    String errorKey = "s.ext.gen.create.dry-run-error";
    try {
      if (!signatureOk) {
        errorKey = "s.ext.gen.create.dry-run-error-signature";
        throw StructureErrors.SIGNATURE_MISMATCH.forRow(add.getFragment().getForest().getRow(0))
          .withLocalizedMessage("s.error.forest.signature-mismatch");
      }
      // The request parameters are copied twice, adding the dryRun and newItem flags; the original
      // request.parameters map is not changed.
      ActionResult result = forestSource.apply(add, newItem(dryRun(request.parameters)));
      // On success the extenders that handled the trial add are recorded for extenderNeedsInsert.
      fillHandlingExtendersFromSuccess((ActionResults.ActionResultImpl) result, handlingExtenders);
    } catch (StructureInteractionException e) {
      RestCreateItemResponse response = new RestCreateItemResponse();
      Interaction interaction = e.getInteraction();
      fillHandlingExtendersFromInteraction(interaction, handlingExtenders);
      // Extenders offered in the interaction are recorded first, so this information is kept even
      // when the interaction is ignored here.
      if (isConflictWithNewItemConsumer(interaction)) {
        // interaction is caused by a consumer who declared @ConsumesNewItems - either icon with new items inside,
        // or a label that depends on item key, should appear later. don't let it mess with the new item workflow
        // TODO need to always ignore the GenContext parameters in interaction
        return null;
      }
      return setInteractions(response, add, interaction);
    } catch (StructureException e) {
      RestCreateItemResponse response = new RestCreateItemResponse();
      // Returns an error for structure-owned types and a CreateAnyway question for all other
      // types.
      if (structureOwned) {
        // return it as an error - structure owned items must not be created if the action could not be directly inserted
        return setAddError(response, add, e, errorKey);
      } else {
        // otherwise set a question on adding the item
        // this is likely to be a signature mismatch due to some transient parent being in the path
        // caller should just try to create an item and not regard it as error
        return setDryRunAddQuestion(response, add, e, errorKey);
      }
    }

    // no question, no error
    return null;
  }

  /**
   * Adds the row ids of extender drivers offered as primary generators in the interaction.
   */
  private void fillHandlingExtendersFromInteraction(Interaction result, Set<Long> handlingExtenders) {
    handlingExtenders.addAll(getGeneratorDrivers(result)
      .filter(d -> d instanceof ExtenderDriver)
      .map(GeneratorDriver::getRowId)
      .collect(Collectors.toSet()));
  }

  /**
   * Counts only extender actions with a HANDLED outcome for add, copy or move; other generator
   * types and outcomes are ignored.
   */
  private void fillHandlingExtendersFromSuccess(ActionResults.ActionResultImpl result, Set<Long> handlingExtenders) {
    for (GeneratorAction generatorAction : result.getGeneratorActions()) {
      GeneratorAction.ActionType actionType = generatorAction.getActionType();
      if (generatorAction.getType() == GeneratorAction.GeneratorType.EXTENDER &&
        generatorAction.getOutcome() == Outcome.HANDLED &&
        (actionType == GeneratorAction.ActionType.ADD || actionType == GeneratorAction.ActionType.COPY || actionType == GeneratorAction.ActionType.MOVE)) {
        handlingExtenders.add(generatorAction.getRowId());
      }
    }
  }

  // traces the transient row back to its original row; an insert is needed unless the row was created by one of the handling extenders
  private boolean extenderNeedsInsert(long rowId, @NotNull Set<Long> handlingExtenders) {
    if (CollectionUtils.isEmpty(handlingExtenders)) {
      return false;
    }
    StructureRow row = myRowManager.getRow(rowId);
    long creatorId = 0;
    try {
      while (row instanceof TransientRow) {
        TransientRow tr = (TransientRow) row;

        creatorId = tr.getCreatorId();
        long originalId = tr.getOriginalId();
        row = originalId > 0 ? myRowManager.getRow(originalId) : null;
      }
    } catch (MissingRowException e) {
      logger.warn(row.getRowId() + ":" + rowId + ": cannot trace back to original item", e);
      return false;
    }
    return creatorId == 0 || !handlingExtenders.contains(creatorId);
  }

  /**
   * True when any of under, after or before is a transient id.
   */
  private boolean hasTransientCoordinates(RestCreateItemRequest request) {
    return IdPartitioning.isTransientId(nnl(request.under)) ||
      IdPartitioning.isTransientId(nnl(request.after)) ||
      IdPartitioning.isTransientId(nnl(request.before));
  }

  /**
   * The path runs from the root down to under, and reversing it walks upward from under itself;
   * the first row whose original row has no creator is returned. The result is 0 when under is 0,
   * when it is not in the forest, or when every ancestor is generated.
   */
  private long findStaticUnder(long under, Forest forest) {
    if (under == 0) return 0;
    LongArray path = forest.getPath(under);
    if (path.isEmpty()) return 0;
    path.reverse();
    for (LongIterator it : path) {
      StructureRow row = getOriginalRow(it.value());
      if (TransientRow.getCreatorId(row) == 0) {
        return it.value();
      }
    }
    return 0;
  }

  /**
   * Follows originalId links until the row has none, giving the row a transient chain started
   * from.
   */
  private StructureRow getOriginalRow(long rowId) {
    StructureRow row = myRowManager.getRow(rowId);
    while (TransientRow.getOriginalId(row) != 0) {
      row = myRowManager.getRow(TransientRow.getOriginalId(row));
    }
    return row;
  }

  /**
   * A blank type gives INVALID_PARAMETER, an unknown type UNAVAILABLE_MODULE, and a non-creatable
   * type CAPABILITY_NOT_SUPPORTED_BY_MODULE. StructureExceptions pass through unchanged, while
   * other exceptions and linkage errors from the extension are logged and wrapped as MODULE_ERROR.
   */
  @NotNull
  private CreatableItemType getCreatableItemType(RestItemSpec itemSpec) throws StructureException {
    if (StringUtils.isBlank(itemSpec.type))
      throw StructureErrors.INVALID_PARAMETER.withMessage("Item type is required");
    try {
      StructureItemType itemType = myExtensionService.getStructureItemTypes().getItemType(itemSpec.type);
      if (itemType == null)
        throw StructureErrors.UNAVAILABLE_MODULE.withMessage(
          "Item type " + itemSpec.type + " is not found");
      if (!(itemType instanceof CreatableItemType)) {
        throw InternalErrors.CAPABILITY_NOT_SUPPORTED_BY_MODULE.withMessage(
          "Item type " + itemSpec.type + " does not support item creation");
      }
      return (CreatableItemType) itemType;
    } catch (StructureException e) {
      throw e;
    } catch (Exception | LinkageError e) {
      logger.warn("Error creating item of type " + itemSpec.type, e);
      throw StructureErrors.MODULE_ERROR.causedBy(e).withMessage(e.getMessage());
    }
  }

  /**
   * A null row with errors is returned so the caller can report them; a null row without any
   * errors is turned into CREATE_ITEM_FAILED.
   */
  private StructureRow createDummyRow(CreatableItemType itemType, long rowId, long semantics, RestItemSpec itemSpec, ErrorCollection errors) throws StructureException {
    try {
      // note we pass parameters directly from an untrusted source
      // remember to check permissions in converter or it will never work
      StructureRow itemId = itemType.createDummyRow(rowId, semantics, itemSpec.values, errors);
      if (itemId == null && !errors.hasAnyErrors()) {
        throw StructureErrors.CREATE_ITEM_FAILED.withMessage(
          "Item type " + itemSpec.type + " did not create dummy row");
      }
      return itemId;
    } catch (StructureException e) {
      throw e;
    } catch (Exception | LinkageError e) {
      logger.warn("Error creating item of type " + itemSpec.type, e);
      throw StructureErrors.MODULE_ERROR.causedBy(e).withMessage(e.getMessage());
    }
  }

  /**
   * Same rule as createDummyRow: null plus errors goes back to the caller, and null without errors
   * becomes CREATE_ITEM_FAILED.
   */
  private ItemIdentity createItem(CreatableItemType itemType, RestItemSpec itemSpec, ErrorCollection errors) throws StructureException {
    try {
      // note we pass parameters directly from an untrusted source
      // remember to check permissions in converter or it will never work
      ItemIdentity itemId = itemType.createItem(itemSpec.values, errors);
      if (itemId == null && !errors.hasAnyErrors()) {
        throw StructureErrors.CREATE_ITEM_FAILED.withMessage(
          "Item type " + itemSpec.type + " did not create an item");
      }
      return itemId;
    } catch (StructureException e) {
      throw e;
    } catch (Exception | LinkageError e) {
      logger.warn("Error creating item of type " + itemSpec.type, e);
      throw StructureErrors.MODULE_ERROR.causedBy(e).withMessage(e.getMessage());
    }
  }

  /**
   * Builds a one-row forest at depth 0 whose fragment maps that row id to the given row, placed by
   * the request's under, after and before.
   */
  @NotNull
  private ForestAction.Add createAdd(RestCreateItemRequest request, StructureRow row) {
    ArrayForest forest = new ArrayForest(LongArray.create(row.getRowId()), IntArray.create(0), true);
    ImmutableItemForest fragment = ImmutableItemForest.of(forest, ImmutableMap.of(row.getRowId(), row));
    return new ForestAction.Add(fragment, nnl(request.under), nnl(request.after), nnl(request.before));
  }

  /**
   * Copies before adding the flag, so the caller's map is never changed.
   */
  private Map<String, Object> dryRun(Map<String, Object> params) {
    params = new HashMap<>(params);
    params.put("dryRun", true);
    return params;
  }

  /**
   * Copies before adding the flag, so the caller's map is never changed.
   */
  private Map<String, Object> newItem(Map<String, Object> params) {
    params = new HashMap<>(params);
    params.put("newItem", true);
    return params;
  }

  /**
   * The error messages and field errors are copied into the response as lists and maps.
   */
  private RestCreateItemResponse errorResponse(ErrorCollection errors) {
    RestCreateItemResponse response = new RestCreateItemResponse();
    response.formErrors = new ArrayList(errors.getErrorMessages());
    response.fieldErrors = new LinkedHashMap(errors.getErrors());
    return response;
  }

  /**
   * Builds a single interaction whose only possible answer is true for CREATE_ANYWAY. The
   * exception message is wrapped by the i18n key, so the client can show why the dry run failed
   * and offer to create the item regardless.
   */
  private RestCreateItemResponse setDryRunAddQuestion(RestCreateItemResponse response, ForestAction.Add add, StructureException exception,
    String i18nKey)
  {
    I18nHelper i18n = myHelper.getI18n();

    RestInteraction ri = new RestInteraction();
    ri.row = exception.getRow();
    ri.message = i18nKey == null
      ? exception.getLocalizedMessage()
      : i18n.getText(i18nKey, exception.getLocalizedMessage());
    ri.parameter = CREATE_ANYWAY;

    ItemDisplayable displayable = getItemDisplayable(add.getFragment());
    ri.itemDescription = displayable.getDescription();
    ri.itemUrl = displayable.getUrl();
    ri.itemCount = 1;

    RestInteraction.RestInteractionValue riv = new RestInteraction.RestInteractionValue();
    riv.value = Boolean.TRUE;
    riv.iconHtml = null;
    riv.message = i18n.getText("s.ext.gen.create.anyway");
    riv.possible = true;

    ri.values = Collections.singletonList(riv);

    response.updateError = new RestUpdateError();
    response.updateError.interactions = Collections.singletonList(ri);
    return response;
  }

  /**
   * The error message is wrapped by the i18n key when one is given, and the error describes the
   * single row being added.
   */
  private RestCreateItemResponse setAddError(RestCreateItemResponse response, ForestAction.Add add, StructureException exception, String i18nKey) {
    RestUpdateError rue = RestUpdateError.error(exception);
    if (i18nKey != null) {
      rue.error.message = myHelper.getI18n().getText(i18nKey, rue.error.message);
    }
    ItemDisplayable displayable = getItemDisplayable(add.getFragment());
    rue.error.itemDescription = displayable.getDescription();
    rue.error.itemUrl = displayable.getUrl();
    rue.error.itemCount = 1;
    response.updateError = rue;
    return response;
  }

  /**
   * True when any primary generator offered in the interaction has a class annotated with
   * ConsumesNewItems.
   */
  private boolean isConflictWithNewItemConsumer(Interaction result) {
    return getGeneratorDrivers(result).anyMatch(d -> d.getGenerator().getClass().isAnnotationPresent(ConsumesNewItems.class));
  }

  /**
   * Reads only the "0:PrimaryGenerator" parameter and skips values that are not possible, not
   * numeric or not positive. Rows are loaded without an access check, and each driver is given its
   * row id because callers read getRowId from it.
   */
  private Stream<GeneratorDriver> getGeneratorDrivers(Interaction result) {
    List<GeneratorDriver> drivers = new ArrayList<>();
    for (InteractionParameter p : result.getParameters()) {
      if (!p.getParameterId().equals("0:PrimaryGenerator")) continue;

      for (InteractionParameterValue v : p.getValues()) {
        if (!v.isPossible() || !(v.getValue() instanceof Number)) {
          continue;
        }
        long rowId = ((Number)v.getValue()).longValue();
        if (rowId <= 0) continue;
        GeneratorDriver driver = myRowManager.getRow(rowId, ItemAccessMode.SKIP_ACCESS_CHECK).getItem(GeneratorDriver.class);
        if (driver != null) {
          driver.setRowId(rowId);
          drivers.add(driver);
        }
      }
    }
    return drivers.stream();
  }

  /**
   * Every interaction gets the same description, URL and count of one, taken from the single row
   * being added.
   */
  private RestCreateItemResponse setInteractions(RestCreateItemResponse response, ForestAction.Add add, Interaction result) {
    response.updateError = RestUpdateError.interaction(result);
    for (RestInteraction interaction : response.updateError.interactions) {
      ItemDisplayable displayable = getItemDisplayable(add.getFragment());
      interaction.itemDescription = displayable.getDescription();
      interaction.itemUrl = displayable.getUrl();
      interaction.itemCount = 1;
    }
    return response;
  }

  @NotNull
  private ItemDisplayable getItemDisplayable(@NotNull ItemForest fragment) {
    assert fragment.getForest().size() == 1 : fragment;
    RowValues values = myAttributeService.getAttributeValues(fragment, fragment.getForest().getRows(), Arrays.<AttributeSpec<?>>asList(
      CoreAttributeSpecs.DISPLAYABLE_TEXT, CoreAttributeSpecs.URL));
    long rowId = fragment.getForest().getRow(0);
    String description = values.get(rowId, CoreAttributeSpecs.DISPLAYABLE_TEXT);
    if (StringUtils.isEmpty(description)) {
      description = fragment.getRow(rowId).getItemId().toString();
    }
    String url = values.get(rowId, CoreAttributeSpecs.URL);
    return new ItemDisplayable(description, url);
  }

  /**
   * Only incremental updates are searched; a full update gives 0. A row matches when it is
   * transient, shows the same item, has equal semantics or the requested semantics is 0, and its
   * add's parent resolves to the same static ancestor. The first match in update order is
   * returned.
   */
  private long findNewRow(VersionedForestUpdate afterNewItem, ItemIdentity itemId, long semantics, long staticUnder) {
    if (afterNewItem.isIncremental()) {
      // find row of new item by new row's item id
      Forest forest = afterNewItem.getLatest().getForest();
      for (ForestChange change : afterNewItem.asIncremental().getUpdates()) {
        if (change instanceof ForestChange.Add) {
          // check each transient row
          ForestChange.Add add = (ForestChange.Add) change;
          for (LongIterator it : add.getAddedForest().getRows()) {
            if (IdPartitioning.isTransientId(it.value())) {
              StructureRow row = myRowManager.getRow(it.value());
              if (itemId.equals(row.getItemId()) && (semantics == 0 || semantics == row.getSemantics())) {
                if (findStaticUnder(add.getUnder(), forest) == staticUnder) {
                  return it.value();
                }
              }
            }
          }
        }
      }
    }
    return 0L;
  }


  /**
   * Same async wrapping as createItem: the forest spec is parsed when the callable is built, and
   * the work runs in call().
   */
  @POST
  @Path("/update")
  public RestUpdateItemResponse updateItem(RestUpdateItemRequest request) throws StructureException,
    InvalidDataException, StructureJobException, ErrorResponseException
  {
    return async(request, myJobManager, "generator", new AsyncAwareResource.AsyncRequest<RestUpdateItemRequest, RestUpdateItemResponse>(this) {
      @Override
      @NotNull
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

  /**
   * Item errors do not stop the response: success is false with the errors, and the item and
   * forest updates from the client's versions are still attached.
   */
  private RestUpdateItemResponse updateItem(RestUpdateItemRequest request, ForestSpec forestSpec) throws StructureException {
    RestUpdateItemResponse response = new RestUpdateItemResponse();

    ErrorCollection errors = new SimpleErrorCollection();

    myStatisticsManager.addTotalCountAndActiveUserAsync("updateItem");
    updateItem(forestSpec, request.item, errors);
    if (errors.hasAnyErrors()) {
      response.success = false;
      response.formErrors = new ArrayList(errors.getErrorMessages());
      response.fieldErrors = new LinkedHashMap(errors.getErrors());
      myStatisticsManager.addTotalCountAndActiveUserAsync("updateItem.errors");
    } else {
      response.success = true;
      myStatisticsManager.addTotalCountAndActiveUserAsync("updateItem.success");
    }

    DataVersion itemsVersion = request.items.version.toModel();
    ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(itemsVersion);

    ItemSerializer serializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    response.itemsUpdate = serializer.buildItemsUpdate(itemsUpdate);
    response.successfulActions++;

    response.extensionData = getExtensionData(myExtensionService, request.extensionRequests);

    ForestSource forestSource = myForestService.getForestSource(forestSpec);
    DataVersion forestVersion = request.forest.version.toModel();
    VersionedForestUpdate forestUpdate = forestSource.getUpdate(forestVersion);
    response.forestUpdates = Collections.singletonList(serializer.buildForestUpdate(request.forest.spec, request.forest.version, forestUpdate));
    response.itemTypes = serializer.flushItemTypes();
    return response;
  }

  /**
   * Property keys are removed from the values before the emptiness check. Example: values
   * {"itemproperty.x": "a"} with a known editor for x leaves an empty map, so an item type that
   * cannot update items is accepted. A key whose editor is unknown stays in the map and goes to
   * updateItem.
   */
  private void updateItem(ForestSpec forestSpec, RestItemSpec itemSpec, ErrorCollection errors) throws StructureException {
    if (StringUtils.isBlank(itemSpec.itemId))
      throw StructureErrors.INVALID_PARAMETER.withMessage("Item ID is required");
    ItemIdentity itemId;
    try {
      itemId = ItemIdentity.parse(itemSpec.itemId);
    } catch (ParseException e) {
      throw StructureErrors.INVALID_PARAMETER.causedBy(e).withMessage(e.getMessage());
    }

    try {
      // StructureExceptions are rethrown as they are; other failures from the item type or editors
      // are logged and wrapped as MODULE_ERROR for this item.
      StructureItemType itemType = myExtensionService.getStructureItemTypes().getItemType(itemId);
      if (itemType == null)
        throw StructureErrors.INVALID_PARAMETER.withMessage(
          "Item type " + itemId.getItemType() + " is not found");
      Map<ItemPropertyEditor, Object> propertyUpdateValues = extractItemProperties(itemSpec.values);

      updateProperties(forestSpec, itemId, propertyUpdateValues, errors);
      if (!itemSpec.values.isEmpty()) {
        if (!(itemType instanceof UpdatableItemType)) {
          throw StructureErrors.INVALID_PARAMETER.withMessage("Item type " + itemId.getItemType() + " does not support item updates");
        }
        ((UpdatableItemType) itemType).updateItem(itemId, itemSpec.values, errors);
      }
      myStatisticsManager.addUniqueUserCountAsync("activeUser");
    } catch (StructureException e) {
      throw e;
    } catch (Exception | LinkageError e) {
      logger.warn("Error updating item " + itemId.toString(), e);
      throw StructureErrors.MODULE_ERROR.forItem(itemId).causedBy(e).withMessage(e.getMessage());
    }
  }

  /**
   * Only string values are passed to the editors; any other value, including null, is logged and
   * skipped without adding an error.
   */
  private void updateProperties(ForestSpec forestSpec, ItemIdentity itemId, Map<ItemPropertyEditor, Object> update, ErrorCollection errors)
    throws StructureException
  {
    for (Map.Entry<ItemPropertyEditor, Object> entry : update.entrySet()) {
      ItemPropertyEditor editor = entry.getKey();
      Object value = entry.getValue();
      if (value instanceof String) {
        editor.updateProperty(forestSpec, itemId, (String) value, errors);
      } else {
        logger.warn(
          "Failed to update item property for {}. Item property must be updated with string but received {}",
          itemId,
          value == null ? "null" : value.getClass().getSimpleName()
        );
      }
    }
  }

  /**
   * Removes each matched entry from the given map through its iterator, so the map passed in must
   * be mutable; keys with the prefix but no editor are left in place.
   */
  private Map<ItemPropertyEditor, Object> extractItemProperties(Map<String, Object> update) throws StructureException {
    Map<ItemPropertyEditor, Object> itemProperties = new HashMap<>();
    String itemPropertyPrefix = "itemproperty.";
    for (Iterator<Map.Entry<String, Object>> iterator = update.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<String, Object> entry = iterator.next();
      if (entry.getKey().startsWith(itemPropertyPrefix)) {
        String propertyName = entry.getKey().substring(itemPropertyPrefix.length());
        ItemPropertyEditor editor = myItemPropertyEditors.getEditor(propertyName);
        if (editor != null) {
          itemProperties.put(editor, entry.getValue());
          iterator.remove();
        }
      }
    }
    return itemProperties;
  }

  /**
   * Handles the top level first, then every nested map value at any depth; a nested entry for the
   * same editor overwrites one found higher up.
   */
  private Map<ItemPropertyEditor, Object> extractItemPropertiesRecursively(Map<String, Object> update)
    throws StructureException
  {
    Map<ItemPropertyEditor, Object> result = extractItemProperties(update);
    for (Object value : update.values()) {
      if (value instanceof Map) {
        Map<String, Object> submap = (Map<String, Object>) value;
        result.putAll(extractItemPropertiesRecursively(submap));
      }
    }
    return result;
  }

}
