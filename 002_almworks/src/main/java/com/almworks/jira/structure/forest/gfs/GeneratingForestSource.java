/*
 * Builds a generated forest from a skeleton forest source by running generators over it, and keeps
 * that result current as the source and items change. refreshAndLock takes a consistent pair of
 * source and item versions and leaves the lock held. processUpdate then either recalculates from
 * the root or recalculates only the rows flagged by item change filters, update checkers or
 * structural source changes. recalculate runs a RefreshContext through cancellable, applies manual
 * adjustments, and stores refresh state, filters, checkers and meta for the next round. Actions
 * and undo/redo run through ActionContext inside a history batch.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effectbatch.EffectBatch;
import com.almworks.jira.structure.api.effectbatch.EffectService;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSourceHealthStatus;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.EffectProblem;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.forest.ForestSourceSource;
import com.almworks.jira.structure.forest.ForestUpdateStatisticsCollector;
import com.almworks.jira.structure.forest.action.ActionResults;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjuster;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.perfstats.observers.ForestUpdateObserver;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.structure.commons.util.Break;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratingForestSource extends AbstractTransformingForestSource {
  static final Logger logger = LoggerFactory.getLogger(GeneratingForestSource.class);
  static final ConsiderateLogger spiLogger = new ConsiderateLogger(logger);

  /**
   * Ranks driver kinds from 1 to 7: null, inserter, extender, filter, grouper, sorter, and 7 for
   * any other kind.
   */
  static final La<AutomationDriver, Integer> ORDER_LA = new La<>() {
    @Override
    public Integer la(AutomationDriver argument) {
      assert argument != null;
      if (argument instanceof NullDriver) {
        return 1;
      } else if (argument instanceof InserterDriver) {
        return 2;
      } else if (argument instanceof ExtenderDriver) {
        return 3;
      } else if (argument instanceof FilterDriver) {
        return 4;
      } else if (argument instanceof GrouperDriver) {
        return 5;
      } else if (argument instanceof SorterDriver) {
        return 6;
      } else {
        return 7;
      }
    }
  };

  /**
   * Compares drivers by that rank, so an inserter (2) sorts before a sorter (6); REVERSED_ORDER
   * puts the sorter first.
   */
  static final Comparator<AutomationDriver> ORDER = La.comparator(ORDER_LA);
  static final Comparator<AutomationDriver> REVERSED_ORDER = ORDER.reversed();

  final StructureManager myStructureManager;
  final ForestAccessCache myPermissionsCache;
  final EffectService myEffectService;
  final ManualAdjustmentService myManualAdjustmentService;
  private final ForestUpdateObserver myForestUpdateObserver;
  private final HistoryRecorder myHistoryRecorder;
  private final Pinger myPinger;
  private final ForestUpdateStatisticsCollector myStatisticsCollector;
  final RowCache.Parameters myRowCacheParameters = new RowCache.Parameters();

  /**
   * Taken from a dark feature setting, with 200 as the default passed in; it is read once per
   * instance, when the field is initialised.
   */
  final int myMaxAdjustmentsPerAction = DarkFeatures.getInteger("structure.gfs.manualAdjustments.maxAdjustmentsPerAction", 200);
  /**
   * Passed unchanged to every RefreshContext this source creates, including fragment contexts.
   */
  private final boolean mySoftObjects = DarkFeatures.getBoolean("structure.gfs.generationContext.objects.softValues", true);

  /**
   * Generator item change filters.
   * Key is the generator row id; the root is stored at 0.
   * -- guarded by {@link #lock}
   */
  private final Map<Long, List<GeneratorItemChangeFilter>> myEventFilters = new HashMap<>();

  /**
   * Generator update checkers.
   * Key is the generator row id; the root is stored at 0.
   * -- guarded by {@link #lock}
   */
  private final Map<Long, List<GeneratorUpdateChecker>> myUpdateCheckers = new HashMap<>();

  /**
   * Shared by every RefreshContext built here, both in recalculate and in generateFragmentUsing.
   */
  private final IntBackedLongLongMap myRowParents = new IntBackedLongLongMap();

  /**
   * Stores transient data between refreshes.
   * Key is row id.
   * -- guarded by {@link #lock}
   */
  private final Map<Long, Map<Object, Object>> myRefreshState = new HashMap<>();

  /**
   * Stores transient data of manual adjustments.
   * -- guarded by {@link #lock}
   */
  private final WritableIntObjMap<AdjustmentTransientData> myAdjustmentData = new IntObjHppcOpenHashMap<>();

  /** -- guarded by {@link #lock} */
  @NotNull
  private final ForestGenerationMeta myLatestMeta = new ForestGenerationMeta();

  /**
   * If rows were re-ordered due to manual adjustments, calculated version is stored here, and not in {@link #myLatestTransformed}.
   * See {@link #recalculate(com.almworks.integers.LongArray, Forest, ItemVersionUpdate, GenerationParameters)}.
   * -- guarded by {@link #lock}
   */
  private Forest myLatestGenerated;

  /**
   * Volatile because getCurrentGeneration reads it without the lock; cancellable sets it only
   * while its action runs and clears it in a finally block.
   */
  private volatile Generation myCurrentGeneration;
  /**
   * Health of this source's own last generation; calculateStatus reads it as the previous status
   * and merges old times into the new status.
   */
  volatile ForestSourceHealthStatus mySelfOnlyHealth = ForestSourceHealthStatus.HEALTHY;

  public GeneratingForestSource(RowManagerInternals rowManager, ItemTracker itemTracker, ItemResolver itemResolver,
    StructureManager structureManager, ForestAccessCache permissionsCache, HistoryRecorder historyRecorder,
    EffectService effectService, ForestUpdateObserver forestUpdateObserver, ManualAdjustmentService manualAdjustmentService,
    GenerationManager generationManager, Pinger pinger, ForestUpdateStatisticsCollector statisticsCollector,
    ForestSource skeleton, ForestSpec forestSpec)
  {
    // The skeleton is held by a hard reference and must not itself be a transforming source, as
    // the assert below checks.
    super(itemTracker, rowManager, itemResolver, new ForestSourceSource.HardRef(skeleton), forestSpec, generationManager);
    assert !(skeleton instanceof AbstractTransformingForestSource) : skeleton;

    myStructureManager = structureManager;
    myPermissionsCache = permissionsCache;
    myHistoryRecorder = historyRecorder;
    myEffectService = effectService;
    myForestUpdateObserver = forestUpdateObserver;
    myManualAdjustmentService = manualAdjustmentService;
    myPinger = pinger;
    myStatisticsCollector = statisticsCollector;
  }

  @Override
  public String toString() {
    return super.toString() + "(" + myForestSpec + ")";
  }

  @Override
  public void refreshAndLock(boolean lockDependencies, @NotNull GenerationParameters parameters) {
    // On normal return the lock is still held, so the caller must release it; on failure the
    // finally block releases it.
    SourcesUpdate su = new SourcesUpdate();
    boolean success = false;
    try {
      while (true) { // retry until source and items versions stay unchanged while the lock was released
        lock();
        ForestSource forestSource;
        try {
          forestSource = accessSource();
          su.sourceVersion = accessSourceVersionedForest().getVersion();
          su.itemsVersion = myItemsVersion;
        } finally {
          unlock();
        }
        // Both updates are fetched with the lock released, so the versions read under the lock may
        // move meanwhile; they are checked again after relocking.
        su.sourceUpdate = forestSource.getUpdate(su.sourceVersion);
        su.itemsUpdate = myItemTracker.getUpdate(su.itemsVersion);

        lock();
        // If either version moved, the lock is dropped and the whole read is repeated; on a match
        // the loop exits with the lock still held.
        if (su.sourceVersion.equals(accessSourceVersionedForest().getVersion()) && su.itemsVersion.equals(myItemsVersion)) {
          break;
        }
        unlock();
      }
      processUpdate(su.sourceUpdate, su.itemsUpdate, parameters);
      // These are stored only after processUpdate, so during processing
      // accessSourceVersionedForest still returns the previous source forest.
      myItemsVersion = su.itemsUpdate.getVersion();
      myLatestSource = su.sourceUpdate.getLatest();
      success = true;
    } finally {
      // isLocked is checked because an exception from getUpdate is thrown while the lock is
      // released.
      if (!success && isLocked()) refreshUnlock();
    }
  }

  private void processUpdate(@NotNull VersionedForestUpdate sourceUpdate, @NotNull ItemVersionUpdate itemsUpdate,
    @NotNull GenerationParameters parameters)
  {
    assert isLocked();
    // A full item update, a full source update, or a stop/resume state all force a rebuild from
    // the root, which is row 0.
    if (itemsUpdate.isFull() || sourceUpdate.isFull() || isStoppedOrResumed()) {
      // full recalculation from the root
      ForestUpdateObserver.ForestUpdateParams forestUpdateParams = new ForestUpdateObserver.ForestUpdateParams(myForestSpec, false,
        accessTransformedVersionedForest().getVersion(), sourceUpdate, itemsUpdate, null, null);
      doRecordingUpdateStats(forestUpdateParams, () -> {
        Forest recalculated = recalculate(LongArray.create(0), sourceUpdate.getLatest().getForest(), itemsUpdate, parameters);
        updateTransformed(recalculated);
      });

      return;
    }

    LongArray recalcNodes = new LongArray();
    LongList icfGenIds, ucGenIds;
    // A change to the structure's own item also forces recalculation from the root; -1 stands in
    // the filter id list given to the observer.
    if (checkStructureUpdate(itemsUpdate)) {
      recalcNodes.add(0L);
      icfGenIds = LongArray.create(-1L);
      ucGenIds = null;
    } else {
      Pair<LongList, LongList> genIds = askUpdateCheckersAndItemChangeFilters(
        accessLatestGenerated(), itemsUpdate.getAffectedItems(), new UpdateCheckContext(), recalcNodes);
      icfGenIds = genIds.first();
      ucGenIds = genIds.second();
      // Only incremental, non-empty source updates add rows here; any other kind would already
      // have taken the full path above.
      if (!sourceUpdate.isEmpty() && sourceUpdate.isIncremental()) {
        processSourceChanges(sourceUpdate.asIncremental().getUpdates(), recalcNodes);
      }
    }
    // When nothing was flagged, the transformed forest and its version stay as they are and the
    // observer is not notified.
    if (!recalcNodes.isEmpty()) {
      ForestUpdateObserver.ForestUpdateParams forestUpdateParams = new ForestUpdateObserver.ForestUpdateParams(myForestSpec, true,
        accessTransformedVersionedForest().getVersion(), sourceUpdate, itemsUpdate, icfGenIds, ucGenIds);
      doRecordingUpdateStats(forestUpdateParams, () -> {
        Forest recalculated = recalculate(recalcNodes, sourceUpdate.getLatest().getForest(), itemsUpdate, parameters);
        updateTransformed(recalculated);
      });
    }
  }

  private void doRecordingUpdateStats(ForestUpdateObserver.ForestUpdateParams forestUpdateParams, Runnable recalculateProcedure) {
    // The handle is opened before recalculation and resolved after it with the stop flag,
    // generation times and the new transformed version.
    var handle = myForestUpdateObserver.observe(forestUpdateParams);
    recalculateProcedure.run();
    VersionedForest latestTransformed = accessTransformedVersionedForest();
    handle.resolve(new ForestUpdateObserver.GenerationDiagnostics(mySelfOnlyHealth.isStopped(), mySelfOnlyHealth.getGenerationTimes(), latestTransformed.getVersion()));
    myStatisticsCollector.onForestUpdate(latestTransformed);
  }

  Forest accessLatestGenerated() {
    assert isLocked();
    // When manual adjustments changed the order, the unadjusted forest is kept separately, and
    // filters and checkers are evaluated against it rather than against the adjusted result.
    return myLatestGenerated == null ? accessTransformedVersionedForest().getForest() : myLatestGenerated;
  }

  @Override
  protected HasUpdateChecker createHasUpdateChecker(VersionedForest latest) {
    assert isLocked();
    // Whether any filters exist is captured when the checker is created; filters added later do
    // not change isItemVersionUpdateNeeded.
    boolean haveFilters = !myEventFilters.isEmpty();
    Forest forest = latest.getForest();
    return new HasUpdateChecker() {
      @Override
      public boolean isItemVersionUpdateNeeded() {
        return haveFilters || myForestSpec.getStructureId() != null;
      }

      @Override
      public boolean hasUpdate(ItemVersionUpdate itemsUpdate, UpdateCheckContext context) {
        if (itemsUpdate != null) {
          if (itemsUpdate.isFull()) return true;
          Collection<ItemIdentity> items = itemsUpdate.getAffectedItems();
          if (!items.isEmpty()) {
            Long structureId = myForestSpec.getStructureId();
            if (structureId != null && items.contains(CoreIdentities.structure(structureId))) return true;
          }
        }

        try {
          // A null items update passes null item ids, so only update checkers are asked. The
          // collector throws Break on its first add, which stops the scan at the first flagged
          // row.
          askUpdateCheckersAndItemChangeFilters(forest, itemsUpdate == null ? null : itemsUpdate.getAffectedItems(), context,
            new AbstractLongCollector() {
              @Override
              public void add(long l) {
                throw new Break();
              }
            });
        } catch (Break b) {
          return true;
        }
        return false;
      }
    };
  }

  @Override
  @NotNull
  public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Permissions are checked before the history batch starts; endBatch runs even when the action
    // throws.
    checkPermissions();
    myHistoryRecorder.startBatch();
    try {
      return refreshed(true, () -> new ActionContext(this, parameters).apply(action));
    } finally {
      myHistoryRecorder.endBatch();
    }
  }

  @Override
  @NotNull
  public ActionResult applyUndoRedo(@NotNull LongList batchIds, boolean undo) throws StructureException {
    // All batches are loaded before anything is applied. One missing batch ends the call with a
    // success result that carries a single problem and applies nothing.
    List<Pair<Long, EffectBatch>> batches = new ArrayList<>(batchIds.size());
    for (LongIterator it : batchIds) {
      EffectBatch batch = myEffectService.loadBatch(it.value());
      if (batch == null) {
        String description = StructureUtil.getTextInCurrentUserLocale(undo ? "s.ext.gen.undo.effect-not-found" : "s.ext.gen.redo.effect-not-found");
        List<EffectProblem> problems = Collections.singletonList(new EffectProblemImpl(0, description));
        return ActionResults.success(null, Collections.emptyList(), problems, Collections.emptyList());
      }
      batches.add(Pair.of(it.value(), batch));
    }

    myHistoryRecorder.startBatch();
    try {
      return refreshed(true, () -> new ActionContext(this, Collections.emptyMap()).applyUndoRedo(batches, undo));

    } finally {
      myHistoryRecorder.endBatch();
    }
  }

  private void checkPermissions() throws StructureException {
    Long structureId = myForestSpec.getStructureId();
    // Only a structure spec that is not transformed is checked. VIEW is tested before EDIT, so a
    // user without view access gets the not-exists error rather than the edit denial.
    if (structureId != null && !myForestSpec.isTransformed()) {
      PermissionLevel permission = myStructureManager.getStructurePermission(structureId);
      if (!permission.includes(PermissionLevel.VIEW)) {
        throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
      }
      if (!permission.includes(PermissionLevel.EDIT)) {
        throw StructureErrors.STRUCTURE_EDIT_DENIED.forStructure(structureId).withoutMessage();
      }
    }
  }

  private Forest recalculate(@NotNull LongArray nodes, @NotNull Forest sourceForest, @NotNull ItemVersionUpdate itemsUpdate,
    @NotNull GenerationParameters parameters)
  {
    assert isLocked();
    // Without an auth context (the owner could not be resolved), no generation runs and the result
    // is a copy of the source forest.
    GfsAuthContext authContext = getGfsAuthContext();
    if (authContext == null) return new ArrayForest(sourceForest);

    // Stale state is removed before it is copied into the new context below.
    invalidateRefreshState(itemsUpdate);

    ForestSource source = accessSource();
    // Generator rows are only known when the source is item-type aware; otherwise null is passed
    // on.
    LongSet generatorRows = source instanceof ItemTypeAwareForestSource
      ? ((ItemTypeAwareForestSource) source).getGeneratorRows() : null;

    RefreshContext context = new RefreshContext(myForestSpec, myRowParents, new RowStore.RowManagerBacked(myRowManager),
      myPermissionsCache, myItemTracker, itemsUpdate, authContext, parameters, myAdjustmentData,
      myGenerationManager, myRowCacheParameters, mySoftObjects);
    context.putObjects(myRefreshState);
    Forest latestTransformed = accessLatestGenerated();
    // cancellable returns null when the generation could not be registered or was stopped.
    ArrayForest finalForest = cancellable(context,
      () -> context.recalculate(nodes, SSD_CYCLES.get(), latestTransformed, sourceForest, generatorRows),
      () -> context.getFinalForest(latestTransformed));
    // The new status is stored both as the combined health and as this source's own health.
    myHealth = mySelfOnlyHealth = calculateStatus(finalForest == null, context);

    if (finalForest == null) {
      // A stopped generation falls back to the source forest with a new version and drops all
      // generator state, including undo history.
      deleteGeneratorData(sourceForest);
      return null;
    }

    ArrayForest adjustedForest = context.applyManualAdjustments(finalForest, newManualAdjuster());
    // The adjuster returns a different instance when it changed something; the unadjusted forest
    // is then kept in myLatestGenerated for later filter checks and incremental runs.
    if (adjustedForest != finalForest) {
      myLatestGenerated = finalForest;
      finalForest = adjustedForest;
    } else {
      myLatestGenerated = null;
    }

    // putAll merges, so state for rows the context did not report is kept until
    // invalidateRefreshState drops it.
    myRefreshState.putAll(context.getObjects());
    updateFiltersAndCheckers(context.getFiltersAndCheckers());
    myLatestMeta.update(context.getTouches(), context.getInserterAttachments(), context.getAdjustedRows());
    return finalForest;
  }

  @Nullable
  ItemForest generateFragmentUsing(@NotNull ItemForest forest, @NotNull List<GeneratorDriver> drivers) {
    GfsAuthContext authContext = getGfsAuthContext();
    if (authContext == null) return forest;

    RefreshContext context = new RefreshContext(myForestSpec, myRowParents, new RowStore.Temporary(forest, myItemResolver),
      myPermissionsCache, myItemTracker, new ItemVersionUpdate.Empty(DataVersion.ZERO), authContext,
      GenerationParameters.NONE, new IntObjHppcOpenHashMap<>(), myGenerationManager, myRowCacheParameters, mySoftObjects);
    context.putGenerators(drivers);
    ArrayForest generated = cancellable(context,
      () -> context.recalculateFragment(0, new ArrayForest(forest.getForest()), drivers, SSD_CYCLES.get()),
      context::getCurrentFragment);
    return generated == null ? null : new ContextBackedItemForest(generated, context);
  }

  ArrayForest cancellable(RefreshContext context, Runnable action, Supplier<ArrayForest> resultSupplier) {
    // If the manager refuses the registration, nothing runs and null is returned.
    if (!myGenerationManager.add(myForestSpec, context)) {
      return null;
    }
    myCurrentGeneration = context;
    myPinger.ping(context, 1000);
    boolean removed;
    try {
      // The finally block unregisters the context and stops pinging even if the action throws.
      action.run();
    } finally {
      myCurrentGeneration = null;
      removed = myGenerationManager.remove(myForestSpec, context);
      myPinger.stopPinging(context);
    }
    assert removed : "Should be able to remove own generation from manager";
    // A finished context yields the result; otherwise the generation was stopped, and its
    // per-generator times are saved in the manager for the next status calculation.
    if (context.finish()) {
      return resultSupplier.get();
    }
    // generation was stopped
    String diagnostics = null;
    LongLongMap times = context.getGeneratorTimes();
    if (times != null) {
      myGenerationManager.setGeneratorTimes(myForestSpec, times);
      if (logger.isWarnEnabled()) {
        StringBuilder builder = new StringBuilder();
        // Builds entries such as "A: 120ms; B: 40ms", adding the separator only while more entries
        // follow.
        times.forEach(it -> {
          builder.append(myItemResolver.resolveUnchecked(CoreIdentities.generator(it.left())))
                 .append(": ").append(it.right()).append("ms");
          if (it.hasNext()) builder.append("; ");
        });
        diagnostics = builder.toString();
      }
    }
    logger.warn("generation was stopped on timeout {}s for {}, diagnostics: {}", context.getGenerationTimeLimit(), myForestSpec, diagnostics);
    return null;
  }

  private void deleteGeneratorData(Forest sourceForest) {
    assert isLocked();
    // The version is bumped by one so readers see a new forest even though it equals the source.
    myLatestTransformed = new VersionedForest(sourceForest, myLatestTransformed.getVersion().increment(1));
    myLatestGenerated = null;
    myHistory.clear();
    myRefreshState.clear();
    myEventFilters.clear();
    myUpdateCheckers.clear();
    myLatestMeta.clear();
  }

  private void updateFiltersAndCheckers(FilterAndCheckerMap update) {
    // Rows listed as empty lose both kinds of entry. For mapped rows a null list removes that kind
    // and a non-null list replaces it. Rows that are not mentioned keep their entries.
    for (LongIterator it : update.getEmpty()) {
      myEventFilters.remove(it.value());
      myUpdateCheckers.remove(it.value());
    }
    for (LongObjIterator<FilterAndCheckerMap.FiltersAndCheckers> it : update.getMap()) {
      long rowId = it.left();
      List<GeneratorItemChangeFilter> filters = it.right().filters;
      if (filters == null) {
        myEventFilters.remove(rowId);
      } else {
        myEventFilters.put(rowId, filters);
      }
      List<GeneratorUpdateChecker> checkers = it.right().checkers;
      if (checkers == null) {
        myUpdateCheckers.remove(rowId);
      } else {
        myUpdateCheckers.put(rowId, checkers);
      }
    }
  }

  @Nullable
  ManualAdjuster newManualAdjuster() {
    // May return null, which is passed on to applyManualAdjustments.
    return myManualAdjustmentService.createAdjuster(myForestSpec);
  }

  @Nullable
  private GfsAuthContext getGfsAuthContext() {
    ApplicationUser generatingUser;
    try {
      // A null owner key still gives a context with a null user; only an exception from
      // getGeneratingUser makes this return null.
      generatingUser = getGeneratingUser();
    } catch (StructureException e) {
      // refresh state is kept; filters, checkers and meta are dropped
      myEventFilters.clear();
      myUpdateCheckers.clear();
      myLatestMeta.clear();
      return null;
    }
    // A spec with a title overrides security for generation.
    boolean overrideSecurityForGeneration = myForestSpec.hasTitle();
    return new GfsAuthContext(generatingUser, overrideSecurityForGeneration);
  }

  ApplicationUser getGeneratingUser() throws StructureException {
    String ownerKey;
    Long structureId = myForestSpec.getStructureId();
    // For a plain structure spec the owner comes from the structure, read under sudo so the
    // current user's access does not matter; in every other case the spec's own user key is used.
    if (structureId != null && !myForestSpec.isTransformed() && !myForestSpec.hasTitle()) {
      try {
        ownerKey = StructureAuth.sudo(() -> myStructureManager.getStructure(structureId, PermissionLevel.VIEW).getOwnerUserKey());
      } catch (StructureException e) {
        logger.warn("structure problem: cannot retrieve structure owner for structure " + structureId + ", dynamic content disabled");
        throw e;
      }
    } else {
      ownerKey = myForestSpec.getUserKey();
    }
    // A missing key returns null without any user lookup or automation access check.
    if (ownerKey == null) return null;
    ApplicationUser owner = JiraUsers.byKey(ownerKey);
    if (owner == null) {
      logger.warn(String.format("structure management problem:\n" +
        "STRUCTURE PROBLEM: structure #%1$d is owned by user '%2$s', who is not found in the system.\n" +
        "All dynamic content in this structure is currently not generated.\n" +
        "To fix the problem, open Manage Structure, find structure #%1$d, and use 'Configure' link to update the owner.\n" +
        "Note: All dynamic content is created under the account of the owner, using that user's level of access to JIRA data.",
        structureId, ownerKey));
      throw InternalErrors.ACTING_USER_NOT_FOUND.forItem(CoreIdentities.user(ownerKey)).withoutMessage();
    }
    // The automation access check covers the same kind of spec as the owner lookup above; other
    // specs skip it.
    if (structureId != null && !myForestSpec.isTransformed() && !myForestSpec.hasTitle()
        && !myStructureManager.isGeneratorConfigurationAllowed(structureId, owner))
    {
      throw StructureErrors.AUTOMATION_ACCESS_DENIED.forStructure(structureId).forItem(CoreIdentities.user(ownerKey))
        .withMessage("Cannot run generation in structure " + structureId + ": automation access is denied to user " + ownerKey);
    }
    return owner;
  }

  private void invalidateRefreshState(@NotNull ItemVersionUpdate itemsUpdate) {
    // Nothing is invalidated when there is no stored state or no change. A full update clears
    // everything.
    if (myRefreshState.isEmpty() || itemsUpdate.isEmpty()) return;

    if (itemsUpdate.isFull()) {
      myRefreshState.clear();
      return;
    }
    // Only state of rows whose item is an affected generator is dropped. If generator G changed
    // and rows 5 and 9 hold G, both entries go and all others stay.
    ItemIdentitySet generators = new ItemIdentitySet();
    for (ItemIdentity itemId : itemsUpdate.getAffectedItems()) {
      if (CoreIdentities.isGenerator(itemId)) {
        generators.add(itemId);
      }
    }
    if (!generators.isEmpty()) {
      myRefreshState.keySet().removeIf(rowId -> generators.contains(myRowManager.getRow(rowId).getItemId()));
    }
  }

  private boolean checkStructureUpdate(ItemVersionUpdate itemsUpdate) {
    // True only when the spec has a structure id and that structure's own item is among the
    // affected items.
    Collection<ItemIdentity> changedItemIds = itemsUpdate.getAffectedItems();
    if (!changedItemIds.isEmpty()) {
      Long structureId = myForestSpec.getStructureId();
      if (structureId != null) {
        ItemIdentity strItemId = CoreIdentities.structure(structureId);
        for (ItemIdentity itemId : itemsUpdate.getAffectedItems()) {
          if (strItemId.equals(itemId)) return true;
        }
      }
    }
    return false;
  }

  /**
   * Adds the rows to recalculate to recalcNodes and returns the generator ids reported by item change filters
   * and by update checkers. If changedItemIds is null or empty, only update checkers are asked.
   */
  @NotNull
  private Pair<LongList, LongList> askUpdateCheckersAndItemChangeFilters(@NotNull Forest forest, @Nullable Set<ItemIdentity> changedItemIds,
    @NotNull UpdateCheckContext context, @NotNull LongCollector recalcNodes)
  {
    Map<Long, List<GeneratorItemChangeFilter>> filterMap;
    // Root-level filters are asked first. A hit means the whole forest is recalculated, so the
    // method returns at once with that single generator id.
    if (changedItemIds != null && !changedItemIds.isEmpty()) {
      long genId = safeItemChangeFilterCheck(myEventFilters.get(0L), changedItemIds, context);
      if (genId != 0) {
        recalcNodes.add(0L);
        return Pair.nicePairOf(LongArray.create(genId), null);
      }
      // Copies are made so the scan below can remove entries without changing the stored maps.
      filterMap = new HashMap<>(myEventFilters);
      filterMap.remove(0L);
    } else {
      filterMap = new HashMap<>();
    }
    long genId = safeUpdateCheckerCheck(myUpdateCheckers.get(0L));
    if (genId != 0) {
      recalcNodes.add(0L);
      return Pair.nicePairOf(null, LongArray.create(genId));
    }

    HashMap<Long, List<GeneratorUpdateChecker>> checkerMap = new HashMap<>(myUpdateCheckers);
    checkerMap.remove(0L);
    if (filterMap.isEmpty() && checkerMap.isEmpty()) return Pair.nicePairOf(null, null);

    final LongArray icfGenIds = new LongArray();
    final LongArray ucGenIds = new LongArray();
    //noinspection SSBasedInspection
    forest.scanDownwards((control, row) -> {
      List<GeneratorItemChangeFilter> filters = filterMap.remove(row);
      List<GeneratorUpdateChecker> checkers = checkerMap.remove(row);
      long icfGenId = safeItemChangeFilterCheck(filters, changedItemIds, context);
      if (icfGenId != 0) icfGenIds.add(icfGenId);
      long ucGenId = safeUpdateCheckerCheck(checkers);
      if (ucGenId != 0) ucGenIds.add(ucGenId);
      if (icfGenId != 0 || ucGenId != 0) {
        recalcNodes.add(row);
        for (LongIterator it : control.getSubtreeRows()) {
          filterMap.remove(it.value());
          checkerMap.remove(it.value());
        }
        control.skipSubtree();
      }
    });
    // Entries left over belong to rows the scan never reached, that is rows not in this forest;
    // they are still asked and their rows added.
    for (Map.Entry<Long, List<GeneratorItemChangeFilter>> e : filterMap.entrySet()) {
      long generatorId = safeItemChangeFilterCheck(e.getValue(), changedItemIds, context);
      if (generatorId != 0) {
        icfGenIds.add(generatorId);
        recalcNodes.add(e.getKey());
      }
    }
    for (Map.Entry<Long, List<GeneratorUpdateChecker>> e : checkerMap.entrySet()) {
      long generatorId = safeUpdateCheckerCheck(e.getValue());
      if (generatorId != 0) {
        ucGenIds.add(generatorId);
        recalcNodes.add(e.getKey());
      }
    }
    // Empty id lists come back as null, which is what the observer receives.
    return Pair.nicePairOf(icfGenIds.isEmpty() ? null : icfGenIds, ucGenIds.isEmpty() ? null : ucGenIds);
  }

  private void processSourceChanges(List<ForestChange> changes, LongArray recalcNodes) {
    assert isLocked();
    if (changes == null || changes.isEmpty()) return;

    // The changes are replayed over the previous source forest, and each hook runs before its
    // change is applied, so parents are taken from the old positions.
    new ChangeSimulation(accessSourceVersionedForest().getForest(), changes) {
      @Override
      protected void beforeAdd(ForestChange.Add add, Forest forest) {
        // An add recalculates the row that receives the new rows.
        addRow(add.getUnder(), forest);
      }

      @Override
      protected void beforeMove(ForestChange.Move move, Forest forest) {
        // A move recalculates the old parents of the moved rows as well as their new parent.
        addParents(move.getMovedRows(), forest);
        addRow(move.getUnder(), forest);
      }

      @Override
      protected void beforeRemove(ForestChange.Remove remove, Forest forest) {
        addParents(remove.getRemovedRows(), forest);
      }

      @Override
      protected void beforeReorder(ForestChange.Reorder reorder, Forest forest) {
        addRow(reorder.getUnder(), forest);
      }

      private void addParents(LongList rows, Forest forest) {
        for (LongIterator it : rows) {
          long parent = forest.getParent(it.value());
          // Negative parent values are skipped.
          if (parent >= 0) recalcNodes.add(parent);
        }
      }

      private void addRow(long row, Forest forest) {
        // Row 0 is always added; any other row only if it exists in the simulated forest.
        if (row == 0 || forest.containsRow(row)) recalcNodes.add(row);
      }
    }.run();
  }

  @Override
  protected ForestGenerationMeta copyLatestMeta() {
    assert isLocked();
    // A copy is returned, so later updates to myLatestMeta do not show through to the caller.
    return new ForestGenerationMeta(myLatestMeta);
  }

  @Override
  @NotNull
  public ForestSource getSkeleton() {
    return getSource();
  }

  @Override
  public ForestSource accessSkeleton() {
    assert isLocked();
    return accessSource();
  }

  @Override
  public VersionedForest accessSkeletonVersionedForest() {
    assert isLocked();
    // Set by refreshAndLock after each processed update.
    return myLatestSource;
  }

  @Override
  @NotNull
  public ForestGenerationMeta accessGenerationMeta() {
    assert isLocked();
    return myLatestMeta;
  }

  @Override
  public Forest accessUnadjustedForest() {
    // This method does not assert the lock itself, but accessLatestGenerated does.
    return accessLatestGenerated();
  }

  @Override
  public WritableIntObjMap<AdjustmentTransientData> accessAdjustmentData() {
    assert isLocked();
    return myAdjustmentData;
  }

  @Override
  public String describeSkeleton() {
    Long structureId = myForestSpec.getStructureId();
    if (structureId != null) {
      try {
        // Returns the structure name when it can be read with VIEW permission; any failure or a
        // spec without a structure gives null.
        return myStructureManager.getStructure(structureId, PermissionLevel.VIEW).getName();
      } catch (StructureException e) {
        // AlwaysIgnore
      }
    }
    return null;
  }

  public Generation getCurrentGeneration() {
    // Non-null only while cancellable is running a generation.
    return myCurrentGeneration;
  }

  public ATFSHealthStatus calculateStatus(boolean stopped, RefreshContext context) {
    ForestSourceHealthStatus oldStatus = mySelfOnlyHealth;
    LongSet usedGenerators = context.getUsedGenerators();
    LongSet allGenerators = context.getAllGenerators();

    // Counts as "no generation" only when the run was stopped before any generator was used.
    boolean noGenerationHappened = stopped && usedGenerators.isEmpty();

    LongLongHppcOpenHashMap generationTimes;
    // In that case, if the old status has no times either, the times saved by cancellable in the
    // generation manager are used.
    if (noGenerationHappened && oldStatus.getGenerationTimes().isEmpty()) {
      // stopped before any generator ran: take the times known to the generation manager
      generationTimes = new LongLongHppcOpenHashMap();
      LongLongMap managerTimes = myGenerationManager.getGeneratorTimes(myForestSpec);
      if (managerTimes != null && !managerTimes.isEmpty()) {
        generationTimes.putAll(managerTimes);
      }
    } else {
      generationTimes = merge(context.getGeneratorTimes(), oldStatus.getGenerationTimes(), usedGenerators, allGenerators);
    }

    // every generator gets an entry
    for (LongIterator it : allGenerators) {
      // Every known generator gets at least a zero time, so the status lists all of them.
      generationTimes.putIfAbsent(it.value(), 0L);
    }

    LongLongMap hitLimits = merge(context.getHitLimits(), oldStatus.getHitLimits(), usedGenerators, allGenerators);

    return new ATFSHealthStatus(stopped, generationTimes, hitLimits);
  }

  private LongLongHppcOpenHashMap merge(LongLongMap newMap, LongLongMap oldMap, LongSet usedGenerators,
    LongSet allGenerators)
  {
    // Keys from both maps are visited; keys of deleted generators are skipped. Used generators
    // take the new value and the rest keep the old one; zero values are dropped. For used {1}, all
    // {1,2}, new {1:50} and old {1:30,2:20,3:5}, the result is {1:50,2:20}.
    LongOpenHashSet keySet = new LongOpenHashSet();
    keySet.addAll(newMap.keySet());
    keySet.addAll(oldMap.keySet());

    LongLongHppcOpenHashMap result = new LongLongHppcOpenHashMap();
    for (LongIterator idIt : keySet) {
      long genId = idIt.value();
      if (!allGenerators.contains(genId)) {
        continue; // filter out deleted generators
      }
      long value = usedGenerators.contains(genId) ? newMap.get(genId) : oldMap.get(genId);
      if (value != 0) {
        result.add(genId, value);
      }
    }
    return result;
  }

  private static long safeItemChangeFilterCheck(@Nullable List<GeneratorItemChangeFilter> filters, Set<ItemIdentity> itemIds,
    UpdateCheckContext context)
  {
    // The first filter that reports a generator id wins, and the rest of the list is not asked; a
    // null list gives 0.
    if (filters != null) {
      for (GeneratorItemChangeFilter filter : filters) {
        long genId = safeItemChangeFilterCheck(filter, itemIds, context);
        if (genId != 0) return genId;
      }
    }
    return 0;
  }

  private static long safeItemChangeFilterCheck(@NotNull GeneratorItemChangeFilter filter, Set<ItemIdentity> itemIds,
    UpdateCheckContext context)
  {
    // The row id is visible to the filter only during its own call and is reset to 0 in the
    // finally block.
    context.setGeneratorRowId(filter.generatorRowId);
    try {
      if (!filter.filter.accept(itemIds, context)) {
        return 0;
      }
      return filter.generatorId;
    } catch (Exception | LinkageError e) {
      spiLogger.warn(filter.toString(), ": exception while checking ItemChangeFilter with " + itemIds, e);
      return 0;
    } finally {
      context.setGeneratorRowId(0);
    }
  }

  private static long safeUpdateCheckerCheck(@Nullable List<GeneratorUpdateChecker> checkers) {
    // Returns the id of the first checker that reports an update, or 0 for a null list or when
    // none reports one.
    if (checkers != null) {
      for (GeneratorUpdateChecker checker : checkers) {
        long genId = safeUpdateCheckerCheck(checker);
        if (genId != 0) return genId;
      }
    }
    return 0;
  }

  private static long safeUpdateCheckerCheck(@NotNull GeneratorUpdateChecker checker) {
    // As with filters, a failing checker is logged and counted as having no update.
    try {
      if (!checker.checker.hasUpdate()) {
        return 0;
      }
      return checker.generatorId;
    } catch (Exception | LinkageError e) {
      spiLogger.warn(checker.toString(), ": exception while checking UpdateChecker", e);
      return 0;
    }
  }
}
