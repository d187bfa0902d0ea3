/*
 * Builds a generated forest from a skeleton forest source by running generator drivers over it,
 * and routes user edits to that forest back through the same drivers. On refresh, refreshAndLock
 * fetches skeleton and item-version updates and decides which subtrees to rebuild. It uses the
 * item change filters and update checkers kept from the previous generation in myEventFilters and
 * myUpdateCheckers. A RefreshContext then regenerates those subtrees into fragments that are
 * spliced into the transformed forest. For edits, an UpdateContext builds one DriverFrame per
 * involved driver and lets each driver offer and evaluate options. Rule-based pruning picks the
 * frames whose effects are applied and recorded as batches for undo/redo. The shared maps, row
 * parents, refresh state and latest meta are read and written only while the source lock is held.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntIterators;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIntMap;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.func.LongToLong;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.AuthContext;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestChange;
import com.almworks.jira.structure.api2g.forest.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api2g.forest.ForestScanControl;
import com.almworks.jira.structure.api2g.forest.ForestScanner;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.forest.ImmutableItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorDescriptor;
import com.almworks.jira.structure.api2g.generator.ItemChangeFilter;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateChecker;
import com.almworks.jira.structure.api2g.generator.UpdateEffect;
import com.almworks.jira.structure.api2g.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api2g.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.itemtracker.ItemVersionUpdate;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.v2.AppliedEffect;
import com.almworks.jira.structure.api2g.v2.AppliedEffectBatch;
import com.almworks.jira.structure.api2g.v2.EffectProblem;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.InteractionParameter;
import com.almworks.jira.structure.api2g.v2.InteractionParameterValue;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.services.ThreadNameInfo;
import com.almworks.jira.structure.services.UpdateResultImpl;
import com.almworks.jira.structure.services.generator.impl.GeneratorImplUtil;
import com.almworks.jira.structure.services.generator.impl.manual.ManualSorterDriver;
import com.almworks.jira.structure.services.performance.audit.PerformanceObserver;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.services2g.row.TransientRow;
import com.almworks.jira.structure.util.ConsiderateLogger;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.SimpleCallable;
import com.almworks.jira.structure.util.StructureCallable;
import com.almworks.jira.structure.util.StructureRunnable;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.UpdateSanityCheck;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.Break;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.ComparatorUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one skeleton ForestSource, which must not itself be a transforming source, and keeps
 * per-row generation state between refreshes so that later refreshes can be incremental.
 */
public class GeneratingForestSource extends AbstractTransformingForestSource {
  private static final Logger logger = LoggerFactory.getLogger(GeneratingForestSource.class);
  /**
   * Used to report exceptions thrown by generator-supplied item change filters and update
   * checkers; those exceptions are caught and logged rather than rethrown.
   */
  private static final ConsiderateLogger spiLogger = new ConsiderateLogger(logger);

  /**
   * Edits touching fewer rows than this never ask for confirmation. With the value 2, moving one
   * childless row skips the check, while a move of a 3-row subtree handled by an item-based
   * inserter raises a "0:Confirm" interaction unless that parameter is already set.
   */
  private static final int CONFIRMATION_LIMIT = 2;

  /**
   * Ranks driver kinds from 1 (NullDriver) to 6 (SorterDriver); any other driver class throws
   * IllegalArgumentException. ORDER is built from this rank, so during generation inserters run
   * before extenders, then filters, groupers and sorters.
   */
  final static La<GeneratorDriver, Integer> ORDER_LA = new La<GeneratorDriver, Integer>() {
    @Override
    public Integer la(GeneratorDriver argument) {
      assert argument != null;
      if (argument instanceof NullDriver)
        return 1;
      else if (argument instanceof InserterDriver)
        return 2;
      else if (argument instanceof ExtenderDriver)
        return 3;
      else if (argument instanceof FilterDriver)
        return 4;
      else if (argument instanceof GrouperDriver)
        return 5;
      else if (argument instanceof SorterDriver)
        return 6;
      else
        throw new IllegalArgumentException(String.valueOf(argument));
    }
  };
  private final static Comparator<GeneratorDriver> ORDER = La.comparator(ORDER_LA);
  /**
   * Used when collecting drivers for an edit, so sorters are consulted first and inserters last,
   * the opposite of generation order.
   */
  private final static Comparator<GeneratorDriver> REVERSED_ORDER = ComparatorUtils.reversedComparator(ORDER);

  /**
   * Only used to render generator parameters as JSON in debug log lines.
   */
  private static final ObjectMapper GENERATOR_PARAMETERS_DEBUG_MAPPER = StructureUtil.defaultMapper();

  private final StructureManager myStructureManager;
  private final ForestPermissionsCache myPermissionsCache;
  private final HistoryRecorder myHistoryRecorder;
  private final EffectService myEffectService;
  private final ForestSpec myForestSpec;

  /**
   * Item change filters from the last generation, keyed by the row whose subtree they guard; key 0
   * holds filters that force a full rebuild. The map's insertion order is kept, and recalculate
   * replaces or removes entries per regenerated node.
   */
  private final Map<Long, List<GeneratorItemChangeFilter>> myEventFilters =
    new LinkedHashMap<Long, List<GeneratorItemChangeFilter>>();
  /**
   * Update checkers from the last generation, keyed the same way as myEventFilters; entries for
   * nodes that were not regenerated are left as they were.
   */
  private final Map<Long, List<UpdateChecker>> myUpdateCheckers =
    new LinkedHashMap<Long, List<UpdateChecker>>();
  /**
   * Parent each transient row was last created under, kept across refreshes; createRow uses it to
   * prefer reusing a row under the same parent so row ids stay stable.
   */
  private final LongLongOpenHashMap myRowParents = new LongLongOpenHashMap();
  /**
   * Per-generator-row object state carried from one refresh into the next RefreshContext. A
   * generator's entry is dropped when its generator item changes, and all entries are dropped on a
   * total item update.
   */
  private final Map<Long, Map<Object, Object>> myRefreshState =
    new HashMap<Long, Map<Object, Object>>();

  /**
   * Provenance and inserter attachment data of the latest generation; it is rewritten at the end
   * of each successful recalculate and read through the access methods under lock.
   */
  private final ForestGenerationMeta myLatestMeta = new ForestGenerationMeta();

  private final PerformanceObserver myPerformanceObserver;

  /**
   * The skeleton is held through a hard reference; the assertion rejects stacking one transforming
   * source directly on another.
   */
  public GeneratingForestSource(RowManager rowManager, ItemTracker itemTracker, ItemResolver itemResolver,
    StructureManager structureManager, ForestPermissionsCache permissionsCache,
    HistoryRecorder historyRecorder, EffectService effectService, PerformanceObserver performanceObserver,
    ForestSource skeleton, ForestSpec forestSpec)
  {
    super(itemTracker, rowManager, itemResolver, new ForestSourceSource.HardRef(skeleton));
    assert !(skeleton instanceof AbstractTransformingForestSource) : skeleton;
    myStructureManager = structureManager;
    myPermissionsCache = permissionsCache;
    myHistoryRecorder = historyRecorder;
    myEffectService = effectService;
    myForestSpec = forestSpec;
    myPerformanceObserver = performanceObserver;
  }

  @Override
  public String toString() {
    return super.toString() + "(" + myForestSpec + ")";
  }

  /**
   * Reads both versions under the lock, fetches the updates without it, then relocks and proceeds
   * only if neither version moved meanwhile; otherwise it unlocks and retries. On success the
   * method returns with the lock still held, and if anything throws, a held lock is released
   * through refreshUnlock.
   */
  @Override
  public void refreshAndLock(@NotNull GenerationParameters parameters) {
    SourcesUpdate su = new SourcesUpdate();
    boolean success = false;
    try {
      for (;;) {
        lock();
        final ForestSource forestSource;
        try {
          forestSource = accessSource();
          su.sourceVersion = accessSourceVersionedForest().getVersion();
          su.itemsVersion = myItemsVersion;
        } finally {
          unlock();
        }

        // Fetching updates happens outside the lock, so slow sources or item tracking do not block
        // other users of this source.
        su.sourceUpdate = forestSource.getUpdate(su.sourceVersion);
        su.itemsUpdate = myItemTracker.getUpdate(su.itemsVersion);
        
        lock();
        // The versions are compared again because another refresh may have consumed the same
        // updates while the lock was released; processing stale updates would apply them twice.
        if (su.sourceVersion.equals(accessSourceVersionedForest().getVersion()) && su.itemsVersion.equals(myItemsVersion)) {
          processUpdate(su.sourceUpdate, su.itemsUpdate, parameters);
          // The new versions are stored only after processing succeeds, so a failed update is
          // fetched again on the next refresh.
          myItemsVersion = su.itemsUpdate.getVersion();
          myLatestSource = su.sourceUpdate.getLatest();
          success = true;
          break;
        }
        else {
          unlock();
        }
      }
    } finally {
      if (!success) {
        if (isLocked()) {
          refreshUnlock();
        }
      }
    }
  }

  /**
   * A total update on either side rebuilds from root 0. Otherwise the method collects
   * recalculation nodes in three steps: a change of the structure item itself, then checkers and
   * filters for changed items, then skeleton changes. Nothing is recalculated when all three find
   * nothing. The performance entry is flagged as incremental only on the second path.
   */
  @Override
  protected void processUpdate(@NotNull VersionedForestUpdate sourceUpdate, @NotNull ItemVersionUpdate itemsUpdate,
    @NotNull GenerationParameters parameters)
  {
    assert isLocked();

    ArrayForest recalculated = null;
    if (itemsUpdate.isTotalUpdate() || sourceUpdate.isTotalUpdate()) {
      PerformanceObserver.Entry entry = myPerformanceObserver.onStartForestUpdate(myForestSpec, false);
      recalculated = recalculate(LongArray.create(0), sourceUpdate.getLatest(), itemsUpdate, parameters);
      entry.resolve();
    } else {
      LongArray recalcNodes = new LongArray();
      checkStructureUpdate(itemsUpdate, recalcNodes);
      // Once the root is scheduled the whole forest is rebuilt anyway, so the checkers, filters
      // and skeleton changes are consulted only when the structure item itself did not change.
      if (recalcNodes.isEmpty()) {
        askUpdateCheckersAndItemChangeFilters(accessTransformedVersionedForest().getForest(), itemsUpdate.getAffectedItems(),
          new UpdateCheckContext(), recalcNodes);
        // Only incremental source updates carry a list of ForestChange entries to simulate; an
        // empty update adds nothing.
        if (!sourceUpdate.isEmptyUpdate() && sourceUpdate.isIncremental())
          processSourceChanges(sourceUpdate.asIncremental().getUpdates(), recalcNodes);
      }
      if (!recalcNodes.isEmpty()) {
        PerformanceObserver.Entry entry = myPerformanceObserver.onStartForestUpdate(myForestSpec, true);
        recalculated = recalculate(recalcNodes, sourceUpdate.getLatest(), itemsUpdate, parameters);
        entry.resolve();
      }
    }
    updateTransformed(recalculated);
  }

  /**
   * The checker captures the forest and whether any filters existed at creation time, so later
   * answers reflect this snapshot rather than later refreshes.
   */
  @Override
  protected HasUpdateChecker createHasUpdateChecker(VersionedForest latest) {
    assert isLocked();
    final boolean haveFilters = !myEventFilters.isEmpty();
    final Forest forest = latest.getForest();
    return new HasUpdateChecker() {
      @Override
      public boolean isItemVersionUpdateNeeded() {
        // Item versions matter when filters exist, or when the spec names a structure, because a
        // change of the structure item forces a rebuild.
        return haveFilters || myForestSpec.getStructureId() != null;
      }

      @Override
      public boolean hasUpdate(ItemVersionUpdate itemsUpdate, UpdateCheckContext context) {
        if (itemsUpdate != null) {
          if (itemsUpdate.isTotalUpdate())
            return true;
          Collection<ItemIdentity> items = itemsUpdate.getAffectedItems();
          if (items != null && !items.isEmpty()) {
            Long structureId = myForestSpec.getStructureId();
            if (structureId != null && items.contains(CoreIdentities.structure(structureId)))
              return true;
          }
        }
        try {
          askUpdateCheckersAndItemChangeFilters(forest, itemsUpdate == null ? null : itemsUpdate.getAffectedItems(),
            context, new AbstractLongCollector() {
              @Override
              public void add(long rowId) {
                throw new Break();
              }
            });
          // No checker or filter reported a row, so no regeneration is needed.
          return false;
        } catch (Break b) {
          return true;
        }
      }
    };
  }

  @NotNull
  @Override
  public UpdatableForestSource.UpdateResult apply(final UpdatableForestSource.Update update, final Map<String, Object> parameters) {
    try {
      checkPermissions();
    } catch (StructureException e) {
      return UpdateResultImpl.errors(e);
    }

    myHistoryRecorder.startBatch();
    try {
      return refreshed(new Supplier<UpdatableForestSource.UpdateResult>() {
        @Override
        public UpdatableForestSource.UpdateResult get() {
          return new UpdateContext(parameters).apply(update);
        }
      });
    } finally {
      myHistoryRecorder.endBatch();
    }
  }

  @NotNull
  @Override
  public UpdatableForestSource.UpdateResult applyUndoRedo(@NotNull final LongList batchIds, final boolean undo) {
    final List<Pair<Long, EffectBatch>> batches = new ArrayList<Pair<Long, EffectBatch>>(batchIds.size());
    for (LongIterator it : batchIds) {
      EffectBatch batch = myEffectService.loadBatch(it.value());
      if (batch == null) {
        return UpdateResultImpl.success(null, Collections.<AppliedEffectBatch>emptyList(), Collections.<EffectProblem>singletonList(
          new EffectProblemImpl(0, StructureUtil.getTextInCurrentUserLocale(undo ? "s.ext.gen.undo.effect-not-found" : "s.ext.gen.redo.effect-not-found"))),
          Collections.<GeneratorAction>emptyList());
      }
      batches.add(Pair.of(it.value(), batch));
    }
    myHistoryRecorder.startBatch();
    try {
      return refreshed(new Supplier<UpdatableForestSource.UpdateResult>() {
        @Override
        public UpdatableForestSource.UpdateResult get() {
          return new UpdateContext(Collections.<String, Object>emptyMap()).applyUndoRedo(batches, undo);
        }
      });
    } finally {
      myHistoryRecorder.endBatch();
    }
  }

  /**
   * Only applies to a plain structure spec that is not transformed. Without VIEW the structure is
   * reported as not found, so its existence is not revealed; with VIEW but without EDIT the error
   * is permission denied.
   */
  private void checkPermissions() throws StructureException {
    Long structureId = myForestSpec.getStructureId();
    if (structureId != null && !myForestSpec.isTransformed()) {
      PermissionLevel permission = myStructureManager.getStructurePermission(structureId);
      if (!permission.includes(PermissionLevel.VIEW))
        throw StructureError.ITEM_NOT_FOUND.forItem(CoreIdentities.structure(structureId)).withoutMessage();
      if (!permission.includes(PermissionLevel.EDIT))
        throw StructureError.PERMISSION_DENIED.forItem(CoreIdentities.structure(structureId)).withoutMessage();
    }
  }

  /**
   * Regenerates the given nodes of the skeleton and merges the resulting filters, checkers,
   * refresh state and meta into this source's fields. If the generating user cannot be determined,
   * all filters, checkers and meta are cleared and the skeleton forest is returned ungenerated.
   */
  private ArrayForest recalculate(@NotNull LongArray nodes, @NotNull VersionedForest sourceForest, @NotNull ItemVersionUpdate itemsUpdate,
    @NotNull GenerationParameters parameters)
  {
    assert isLocked();

    final ApplicationUser generatingUser;
    try {
      generatingUser = getGeneratingUser();
    } catch (StructureException e) {
      myEventFilters.clear();
      myUpdateCheckers.clear();
      myLatestMeta.clear();
      return new ArrayForest(sourceForest.getForest());
    }

    // A spec with a title runs producer generators with security overridden; transformer
    // generators get an overriding context in RefreshContext regardless.
    final boolean overrideSecurityForGeneration = myForestSpec.hasTitle();
    final GfsAuthContext authContext = new GfsAuthContext(generatingUser, overrideSecurityForGeneration);

    // Stale per-generator state is dropped before the context is seeded with it, so a generator
    // whose own item changed starts from empty state.
    invalidateRefreshState(itemsUpdate);
    RefreshContext context = new RefreshContext(sourceForest, itemsUpdate, authContext, parameters);
    context.putObjects(myRefreshState);
    context.recalculate(nodes);
    myRefreshState.putAll(context.getObjects());
    
    // RefreshContext records null lists for nodes without children, so those nodes lose any
    // filters from the previous generation here, while nodes that were not regenerated keep
    // theirs.
    for (Map.Entry<Long, List<GeneratorItemChangeFilter>> e : context.getEventFilters().entrySet()) {
      if (e.getValue() != null && !e.getValue().isEmpty())
        myEventFilters.put(e.getKey(), e.getValue());
      else
        myEventFilters.remove(e.getKey());
    }

    for (Map.Entry<Long, List<UpdateChecker>> e : context.getUpdateCheckers().entrySet()) {
      if (e.getValue() != null && !e.getValue().isEmpty())
        myUpdateCheckers.put(e.getKey(), e.getValue());
      else
        myUpdateCheckers.remove(e.getKey());
    }

    // The final forest is built before the meta is updated because it reads the current
    // transformed forest, which still reflects the previous generation.
    ArrayForest finalForest = context.getFinalForest();
    myLatestMeta.update(context.getTouches(), context.getInserterAttachments());
    return finalForest;
  }

  /**
   * For a plain structure spec without a title, dynamic content runs as the structure owner, read
   * under sudo, and the owner must also pass the automation access check. Otherwise the spec's own
   * user key is used. A null key yields a null user. An owner key that no longer resolves to a
   * user logs a warning and throws ITEM_NOT_FOUND, which recalculate turns into ungenerated
   * output.
   */
  private ApplicationUser getGeneratingUser() throws StructureException {
    final Long structureId = myForestSpec.getStructureId();
    final String ownerKey;
    if (structureId != null && !myForestSpec.isTransformed() && !myForestSpec.hasTitle()) {
      try {
        // sudo lets the owner be read even when the current user cannot view the structure; an
        // owner that is not a Jira user produces a null key.
        ownerKey = StructureAuth.sudo(new StructureCallable<String>() {
          @Override
          public String call() throws StructureException {
            PermissionSubject ownerSubject = myStructureManager.getStructure(structureId, PermissionLevel.VIEW).getOwner();
            if (ownerSubject instanceof PermissionSubject.JiraUser)
              return ((PermissionSubject.JiraUser) ownerSubject).getUserKey();
            return null;
          }
        });
      } catch (StructureException e) {
        logger.warn("structure problem: cannot retrieve structure owner for structure " + structureId + ", dynamic content disabled");
        throw e;
      }
    } else {
      ownerKey = myForestSpec.getUserKey();
    }
    if (ownerKey == null)
      return null;
    ApplicationUser owner = JiraUsers.byKey(ownerKey);
    if (owner == null) {
      logger.warn(String.format(
        "structure management problem:\nSTRUCTURE PROBLEM: structure #%1$d is owned by user '%2$s', who is not found in the system.\n" +
          "All dynamic content in this structure is currently not generated.\n" +
          "To fix the problem, open Manage Structure, find structure #%1$d, and use 'Configure' link to update the owner.\n" +
          "Note: All dynamic content is created under the account of the owner, using that user's level of access to JIRA data.",
        structureId, ownerKey));
      throw StructureError.ITEM_NOT_FOUND.forItem(CoreIdentities.user(ownerKey)).withoutMessage();
    }

    if (structureId != null && !myForestSpec.isTransformed() && !myForestSpec.hasTitle()) {
      if (!myStructureManager.isAutomationAccessAllowed(structureId, owner)) {
        throw StructureError.PERMISSION_DENIED.forItem(CoreIdentities.user(ownerKey))
          .withMessage("Automation access is denied");
      }
    }
    return owner;
  }

  /**
   * Nothing is done when there is no state or no item change. A total update clears everything.
   * Otherwise, only entries whose row's item is a changed generator item are removed, matched
   * through RowManager row lookups.
   */
  private void invalidateRefreshState(@NotNull ItemVersionUpdate itemsUpdate) {
    if (myRefreshState.isEmpty() || itemsUpdate.isEmptyUpdate())
      return;
    if (itemsUpdate.isTotalUpdate()) {
      myRefreshState.clear();
      return;
    }
    ItemIdentitySet generators = new ItemIdentitySet();
    for (ItemIdentity itemId : itemsUpdate.getAffectedItems()) {
      if (CoreIdentities.isGenerator(itemId))
        generators.add(itemId);
    }
    if (!generators.isEmpty()) {
      for (Iterator<Long> it = myRefreshState.keySet().iterator(); it.hasNext();) {
        if (generators.contains(myRowManager.getRow(it.next()).getItemId()))
          it.remove();
      }
    }
  }

  /**
   * Adds root 0 and stops at the first match when the structure item itself is among the changed
   * items; other changes leave recalcNodes untouched.
   */
  private void checkStructureUpdate(ItemVersionUpdate itemsUpdate, LongArray recalcNodes) {
    Collection<ItemIdentity> changedItemIds = itemsUpdate.getAffectedItems();
    if (!changedItemIds.isEmpty()) {
      Long structureId = myForestSpec.getStructureId();
      if (structureId != null) {
        ItemIdentity strItemId = CoreIdentities.structure(structureId);
        for (ItemIdentity itemId : itemsUpdate.getAffectedItems()) {
          if (strItemId.equals(itemId)) {
            // the structure itself is updated, symbolically consider change to root
            recalcNodes.add(0);
            return;
          }
        }
      }
    }
  }

  /**
   * Filters registered under key 0 are tried first and a hit schedules root 0 alone. Filters run
   * only when there are changed items, but checkers always run. The remaining entries are walked
   * top-down over the forest. The first row whose filters or checkers fire is added, and the
   * entries of its whole subtree are discarded unchecked because that subtree will be regenerated
   * anyway. Entries for rows not met in the scan are checked one by one at the end.
   */
  private void askUpdateCheckersAndItemChangeFilters(
    @NotNull Forest forest,
    @Nullable final Collection<ItemIdentity> changedItemIds,
    @NotNull final UpdateCheckContext context,
    @NotNull final LongCollector recalcNodes)
  {
    final Map<Long, List<GeneratorItemChangeFilter>> filterMap;
    if (changedItemIds != null && !changedItemIds.isEmpty()) {
      if (safeItemChangeFilterCheck(myEventFilters.get(0L), changedItemIds, context)) {
        recalcNodes.add(0);
        return;
      }
      // Copies are taken because entries are removed while scanning, and the stored maps must
      // survive for later refreshes.
      filterMap = new HashMap<Long, List<GeneratorItemChangeFilter>>(myEventFilters);
      filterMap.remove(0L);
    } else {
      filterMap = new HashMap<Long, List<GeneratorItemChangeFilter>>();
    }

    if (safeUpdateCheckerCheck(myUpdateCheckers.get(0L))) {
      recalcNodes.add(0);
      return;
    }
    final HashMap<Long, List<UpdateChecker>> checkerMap = new HashMap<Long, List<UpdateChecker>>(myUpdateCheckers);
    checkerMap.remove(0L);
    if (filterMap.isEmpty() && checkerMap.isEmpty())
      return;

    forest.scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long row) {
        List<GeneratorItemChangeFilter> filters = filterMap.remove(row);
        List<UpdateChecker> checkers = checkerMap.remove(row);
        // For example, with filters on row 5 and on its descendant 7, a hit on 5 adds only 5, and
        // 7's filters are removed without being asked.
        if (filters != null && safeItemChangeFilterCheck(filters, changedItemIds, context)
          || checkers != null && safeUpdateCheckerCheck(checkers))
        {
          recalcNodes.add(row);
          for (LongIterator it : control.getSubtreeRows()) {
            filterMap.remove(it.value());
            checkerMap.remove(it.value());
          }
          control.skipSubtree();
        }
      }
    });
    // Rows left here were not reached by the scan, so they are judged individually without any
    // subtree pruning.
    for (Map.Entry<Long, List<GeneratorItemChangeFilter>> e : filterMap.entrySet()) {
      if (safeItemChangeFilterCheck(e.getValue(), changedItemIds, context))
        recalcNodes.add(e.getKey());
    }
    for (Map.Entry<Long, List<UpdateChecker>> e : checkerMap.entrySet()) {
      if (safeUpdateCheckerCheck(e.getValue()))
        recalcNodes.add(e.getKey());
    }
  }

  /**
   * Replays the skeleton changes on a copy of the original skeleton; each hook sees the forest as
   * it was just before its change. For an add or reorder, the target parent is scheduled. For a
   * move or remove, the parents the rows leave are scheduled, and a move also schedules its new
   * parent.
   */
  private void processSourceChanges(final List<ForestChange> changes, final LongArray recalcNodes) {
    assert isLocked();
    if (changes == null || changes.isEmpty())
      return;
    final Forest original = accessSourceVersionedForest().getForest();
    new ChangeSimulation(original, changes) {
      @Override
      protected void beforeAdd(ForestChange.Add add, Forest forest) {
        addRow(add.getUnder(), forest);
      }

      @Override
      protected void beforeMove(ForestChange.Move move, Forest forest) {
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
          if (parent >= 0)
            recalcNodes.add(parent);
        }
      }

      // A parent is scheduled only if it is the root or still exists at that moment in the
      // simulation, since a later change may have removed it.
      private void addRow(long row, Forest forest) {
        if (row == 0 || forest.containsRow(row))
          recalcNodes.add(row);
      }
    }.run();
  }

  @Override
  protected ForestGenerationMeta copyLatestMeta() {
    assert isLocked();
    return new ForestGenerationMeta(myLatestMeta);
  }

  @Override
  protected ForestSource getSkeleton() {
    return getSource();
  }

  @Override
  public ForestSource accessSkeleton() {
    assert isLocked();
    return accessSource();
  }

  /**
   * Returns the skeleton version recorded by the last successful refresh, not a fresh read of the
   * skeleton source.
   */
  @Override
  public VersionedForest accessSkeletonVersionedForest() {
    assert isLocked();
    return myLatestSource;
  }

  @Override
  public String describeSkeleton() {
    Long structureId = myForestSpec.getStructureId();
    if (structureId != null) {
      try {
        return myStructureManager.getStructure(structureId, PermissionLevel.VIEW).getName(); 
      } catch (StructureException e) {
        return null;
      }
    }
    return null;
  }

  @Override
  public LongList accessProvenance(long rowId) throws MissingRowException {
    assert isLocked();
    return myLatestMeta.getProvenance(rowId);
  }

  @Override
  public LongIntMap accessInserterAttachments() {
    assert isLocked();
    return myLatestMeta.getInserterAttachments();
  }

  /**
   * True as soon as one filter accepts; a null list counts as no match.
   */
  private static boolean safeItemChangeFilterCheck(List<GeneratorItemChangeFilter> filters, Iterable<ItemIdentity> itemIds,
    UpdateCheckContext context)
  {
    if (filters != null) {
      for (GeneratorItemChangeFilter filter : filters) {
        if (safeItemChangeFilterCheck(filter, itemIds, context))
          return true;
      }
    }
    return false;
  }

  /**
   * The context carries the filter's generator row id only for the duration of the call and is
   * reset to 0 in finally, so the next filter never sees a stale id. An exception from the filter
   * is logged and counted as "no change", so a faulty generator cannot break the refresh.
   */
  private static boolean safeItemChangeFilterCheck(GeneratorItemChangeFilter filter, Iterable<ItemIdentity> itemIds,
    UpdateCheckContext context)
  {
    context.setGeneratorRowId(filter.generatorRowId);
    try {
      return filter.filter.accept(itemIds, context);
    } catch (Exception | LinkageError e) {
      // isolate plugin errors
      spiLogger.warn(filter.toString(), ": exception while checking ItemChangeFilter with " + itemIds, e);
      return false;
    } finally {
      context.setGeneratorRowId(0);
    }
  }

  /**
   * True as soon as one checker reports an update; a null list counts as no update.
   */
  private static boolean safeUpdateCheckerCheck(List<UpdateChecker> checkers) {
    if (checkers != null) {
      for (UpdateChecker checker : checkers) {
        if (safeUpdateCheckerCheck(checker))
          return true;
      }
    }
    return false;
  }

  /**
   * Exceptions and linkage errors from plugin checkers are logged and treated as "no update".
   */
  private static boolean safeUpdateCheckerCheck(UpdateChecker checker) {
    try {
      return checker.hasUpdate();
    } catch (Exception | LinkageError e) {
      // isolate plugin errors
      spiLogger.warn(checker.toString(), ": exception while checking UpdateChecker", e);
      return false;
    }
  }

  /**
   * Shared base for refresh and update handling. It caches resolved rows per access key and
   * generator drivers per row id, and leaves provenance lookup to subclasses.
   */
  private abstract class AbstractContext extends ContextWithObjects<Long>
    implements StructureGenerator.Context, GeneratorDriver.DriverContext
  {
    /**
     * One row cache per access key: the current user key, or Boolean.TRUE when access is not
     * checked or security is overridden; rows resolved for one user are never served to another.
     */
    private final Map<Object, LongObjHppcOpenHashMap<StructureRow>> myRows =
      new HashMap<Object, LongObjHppcOpenHashMap<StructureRow>>();
    /**
     * Caches the driver for each generator-typed row, including a null driver, so the item is
     * resolved only once per context.
     */
    private final LongObjHppcOpenHashMap<GeneratorDriver> myDrivers =
      new LongObjHppcOpenHashMap<GeneratorDriver>();

    @NotNull
    @Override
    public StructureRow getRow(long rowId) throws MissingRowException {
      final Object cacheKey;
      final Boolean visible;
      if (isItemAccessChecked()) {
        cacheKey = StructureAuth.isSecurityOverridden() ? Boolean.TRUE : StructureAuth.getUserKey();
        visible = isItemVisible(rowId);
      } else {
        cacheKey = Boolean.TRUE;
        visible = Boolean.TRUE;
      }
      return getRow(rowId, cacheKey, visible);
    }

    @NotNull
    @Override
    public StructureRow getRowUnchecked(long rowId) throws MissingRowException {
      return getRow(rowId, Boolean.TRUE, Boolean.TRUE);
    }

    protected boolean isItemAccessChecked() {
      return true;
    }

    protected Boolean isItemVisible(long rowId) {
      return null;
    }

    /**
     * Row 0 is the virtual root and is never looked up. A cache hit relies on lget returning the
     * value found by the preceding containsKey.
     */
    protected StructureRow getRow(long rowId, Object cacheKey, Boolean itemVisible) {
      if (rowId == 0)
        return StructureRow.ROW_ZERO;

      LongObjHppcOpenHashMap<StructureRow> cache = myRows.get(cacheKey);
      if (cache == null) {
        cache = new LongObjHppcOpenHashMap<StructureRow>();
        myRows.put(cacheKey, cache);
      } else {
        if (cache.containsKey(rowId))
          return cache.lget();
      }
      StructureRow row;
      // A null visibility uses the RowManager overload without a visibility flag.
      if (itemVisible == null) {
        row = myRowManager.getRow(rowId);
      } else {
        row = myRowManager.getRow(rowId, itemVisible);
      }
      cache.put(rowId, row);
      return row;
    }

    @Override
    public LongList getProvenance(long rowId) {
      return (rowId == 0) ? LongArray.create(0) : accessProvenance(rowId);
    }

    abstract LongList accessProvenance(long rowId) throws MissingRowException;

    @Nullable
    @Override
    public GeneratorDriver getGenerator(long rowId) throws MissingRowException {
      if (rowId == 0)
        return null;
      if (myDrivers.containsKey(rowId))
        return myDrivers.lget();
      StructureRow row = getRowUnchecked(rowId);
      GeneratorDriver driver = null;
      if ("com.almworks.jira.structure:type-generator".equals(row.getItemId().getItemType())) {
        driver = row.getItem(GeneratorDriver.class);
        if (driver != null)
          driver.setRowId(rowId);
        myDrivers.put(rowId, driver);
      }
      return driver;
    }

    @Override
    public GeneratorDriver getCreator(long rowId) {
      return getGenerator(getProvenance(rowId).get(0));
    }

    @Override
    public GeneratorDriver getSubstructure(long rowId) {
      for (LongIterator it : getProvenance(rowId)) {
        GeneratorDriver driver = getGenerator(it.value());
        if (driver instanceof SubStructureDriver)
          return driver;
      }
      return null;
    }
  }

  /**
   * Holds the state of one recalculation: the skeleton copies being regenerated, which generator
   * is running, row provenance, and the filters and checkers generators register. It is discarded
   * once recalculate has copied what it needs.
   */
  class RefreshContext extends AbstractContext implements GeneratorDriver.RefreshContext {
    private final VersionedForest mySourceForest;
    private final ItemVersionUpdate myItemsUpdate;
    private final GfsAuthContext myProducerContext;
    private final GfsAuthContext myTransformerContext;
    private final GenerationParameters myParameters;

    /**
     * Per-node filters registered in this run; a null list marks a node that had no children and
     * so no generators.
     */
    private final Map<Long, List<GeneratorItemChangeFilter>> myEventFilters =
      new LinkedHashMap<Long, List<GeneratorItemChangeFilter>>();
    private final Map<Long, List<UpdateChecker>> myUpdateCheckers =
      new LinkedHashMap<Long, List<UpdateChecker>>();
    /**
     * Scratch lists filled by a single generate call and cleared before the next, then appended
     * into the per-node lists by generate0.
     */
    private final List<GeneratorItemChangeFilter> myNodeItemChangeFilters = new ArrayList<GeneratorItemChangeFilter>();
    private final List<UpdateChecker> myNodeUpdateCheckers = new ArrayList<UpdateChecker>();
    /**
     * Stack of nodes from the fragment root down to the node currently being generated.
     */
    private final LongArray myCurrentPath = new LongArray();
    
    // contains final forests
    private final Map<Long, Forest> myFragments = new LinkedHashMap<Long, Forest>();
    private long myFragmentParent = 0L;
    private ArrayForest myCurrentFragment;

    /**
     * The subforest handed to the running generator; the generator mutates it, and it is then
     * written back into myCurrentFragment.
     */
    private ArrayForest myCurrentInput;
    /**
     * Rows whose visibility is known for the current generator run; rows outside it give a null
     * visibility.
     */
    private LongOpenHashSet myCheckedRows = new LongOpenHashSet();
    private LongSet myInvisibleRows;
    private long myRunningGeneratorId;
    private int myCurrentInputDepth;
    /**
     * Also decides whether getRow checks item access: access is only checked while a generator
     * runs.
     */
    private GfsAuthContext myRunningAuthContext; // not null iff generators are running at the moment

    /**
     * Rows already handed out in this recalculation, so createRow never returns the same row
     * twice.
     */
    private final LongOpenHashSet myUsedRows = new LongOpenHashSet();
    /**
     * Provenance per row: skeleton rows start with 0 and created rows with their creator; every
     * generator that touches a row is appended.
     */
    private final LongObjHppcOpenHashMap<LongArray> myTouches = new LongObjHppcOpenHashMap<LongArray>();
    /**
     * 1 means attached and -1 means detached; created only when some inserter is recorded.
     */
    private LongIntHppcOpenHashMap myInserterAttachments = null;

    RefreshContext(@NotNull VersionedForest sourceForest, @NotNull ItemVersionUpdate itemsUpdate, @NotNull GfsAuthContext authContext,
      @NotNull GenerationParameters parameters)
    {
      mySourceForest = sourceForest;
      myItemsUpdate = itemsUpdate;
      myProducerContext = authContext;
      // Transformers always run with security overridden under the same user, while producers use
      // the context passed in.
      myTransformerContext = new GfsAuthContext(authContext.getUser(), true);
      myParameters = parameters;
    }

    @Override
    LongList accessProvenance(long rowId) throws MissingRowException {
      LongArray provenance = myTouches.get(rowId);
      if (provenance != null)
        return provenance;
      throw new MissingRowException(rowId);
    }

    @Override
    protected boolean isItemAccessChecked() {
      return myRunningAuthContext != null;
    }

    @Override
    protected Boolean isItemVisible(long rowId) {
      return myCheckedRows.contains(rowId) ? !myInvisibleRows.contains(rowId) : null;
    }

    public void recalculate(LongArray nodes) {
      // Each refined node is regenerated separately, starting at index -1, which stands for the
      // fragment root itself. Substructure generators listed in SSD_CYCLES are excluded.
      nodes = refineRecalcNodes(nodes);
      final Set<Long> ssdCycles = SSD_CYCLES.get();
      for (LongIterator it : nodes) {
        startGeneration(it.value());
        generate0(it.value(), -1, new ArrayList<GeneratorDriver>(), ssdCycles);
      }
    }

    /**
     * The fragment starts as a copy of the skeleton subforest at the node, and every row in it
     * gets provenance [0], marking it as skeleton content.
     */
    private void startGeneration(long node) {
      myFragmentParent = node;
      myCurrentFragment = mySourceForest.getForest().copySubforest(node);
      assert myCurrentFragment != null;
      myFragments.put(node, myCurrentFragment);
      for (LongIterator it : myCurrentFragment.getRows()) {
        myTouches.put(it.value(), LongArray.create(0));
      }
    }

    /**
     * Normalises the nodes to recalculate. Each node is moved up to the nearest ancestor whose
     * children include an extender, sorter or filter, or a grouper that reaches deeper than the
     * node. A vanished node is dropped, and nested nodes are removed. Any 0, or an empty result,
     * becomes the root alone.
     */
    private LongArray refineRecalcNodes(LongArray nodes) {
      if (nodes.contains(0)) {
        // will rebuild everything anyway
        return LongArray.create(0);
      }
      nodes.sortUnique();

      Forest gf = accessTransformedVersionedForest().getForest();

      nodes:
      for (WritableLongListIterator it = nodes.iterator(); it.hasNext();) {
        // The path from getPath ends with the node itself; after dropping it and prepending 0 the
        // list holds the ancestors from the root down. For example, [a, n] becomes [0, a].
        LongArray path = gf.getPath(it.nextValue());
        if (path.isEmpty()) {
          // row vanished
          it.remove();
          continue;
        }
        path.removeLast();
        path.insert(0, 0);

        // The node's level below the ancestor being checked: for ancestors [0, a], n is two levels
        // below 0 and one below a, so nodeLevel starts at 2 and drops by one per ancestor.
        int nodeLevel = path.size();
        for (LongIterator li : path) {
          long ancestor = li.value();
          for (LongIterator li2 : gf.getChildren(ancestor)) {
            final long ancestorChild = li2.value();
            GeneratorDriver gd = getGenerator(ancestorChild);
            // These generators work on the whole subtree of their parent, so a partial rebuild
            // below it would miss their effect; the node is replaced by that ancestor.
            if (gd instanceof ExtenderDriver || gd instanceof SorterDriver || gd instanceof FilterDriver) {
              it.set(0, ancestor);
              continue nodes;
            } else if (gd instanceof GrouperDriver) {
              int grouperLevel = ((GrouperDriver) gd).getLevel();
              // For example, a grouper among the root's children with level 3 regroups rows down
              // to level 3, so a node at level 2 below the root is rebuilt from the root.
              if (nodeLevel < grouperLevel) {
                it.set(0, ancestor);
                continue nodes;
              }
            }
          }
          nodeLevel--;
        }
      }

      // Escalation may have produced 0 or duplicates, so both are handled again before nesting is
      // checked.
      if (nodes.contains(0))
        return LongArray.create(0);
      nodes.sortUnique();

      // remove nested nodes, they'll be regenerated as part of a parent
      for (int i = nodes.size() - 1; i >= 0; i--) {
        // Walking backwards keeps earlier indices valid after removeAt. getPath includes the node
        // itself, hence the check that the ancestor differs from the node.
        for (LongIterator it : gf.getPath(nodes.get(i))) {
          if (it.value() != nodes.get(i) && nodes.contains(it.value())) {
            nodes.removeAt(i);
            break;
          }
        }
      }

      // An empty list means every node vanished, and the whole forest is rebuilt instead.
      return nodes.isEmpty() ? LongArray.create(0) : nodes;
    }

    /**
     * Recursively regenerates one node of the current fragment. Generators among its direct
     * children, together with recursive generators inherited from ancestors, run in ORDER before
     * the children are visited, except post-recursive ones, which run after. The filters and
     * checkers they register are stored under the node.
     */
    private void generate0(long node, int index, List<GeneratorDriver> ancestorsRecursive, Set<Long> ssdCycles) {
      // gather the list
      IntList rootIndices = recursionRoots(index);
      // if the node has no direct children, work is done
      if (rootIndices.isEmpty()) {
        // A node without children has nothing to generate; the null entries tell recalculate to
        // drop any filters kept for it from earlier runs.
        myEventFilters.put(node, null);
        myUpdateCheckers.put(node, null);
        return;
      }

      myCurrentPath.add(node);

      List<GeneratorItemChangeFilter> itemChangeFilters = null;
      List<UpdateChecker> updateCheckers = null;
      List<GeneratorDriver> generators = getGenerators(rootIndices);

      // Any change to one of these generator items must rebuild everything, so a recording filter
      // over their rows is added under key 0, where askUpdateCheckersAndItemChangeFilters treats a
      // hit as a full rebuild.
      if (!generators.isEmpty())
        putOrAppend(myEventFilters, 0L, Arrays.asList(new GeneratorItemChangeFilter[] {
          new GeneratorItemChangeFilter(0, createGeneratorChangeFilter(generators))}));

      if (ssdCycles != null && !ssdCycles.isEmpty()) {
        // remove generating nodes of cycling SSDs
        Iterator<GeneratorDriver> it = generators.iterator();
        while (it.hasNext()) {
          if (ssdCycles.contains(it.next().getRowId()))
            it.remove();
        }
      }

      // Inherited recursive generators run again at every descendant that has children. For
      // example, a recursive extender under the root also runs at each child node that has
      // children.
      generators.addAll(0, ancestorsRecursive);
      // Collections.sort is stable, so drivers of the same rank keep inherited-before-local order.
      Collections.sort(generators, ORDER);
      for (GeneratorDriver gd : generators) {
        if (!gd.isPostRecursive()) {
          generate(gd);
          itemChangeFilters = Util.createOrAppend(itemChangeFilters, myNodeItemChangeFilters);
          updateCheckers = Util.createOrAppend(updateCheckers, myNodeUpdateCheckers);
        }
      }

      List<GeneratorDriver> recursive = new ArrayList<GeneratorDriver>();
      for (GeneratorDriver gd : generators) {
        if (gd.isRecursive())
          recursive.add(gd);
      }

      // recursion step
      // we enumerate (almost) all nodes of the current forest, even those which are generator results
      for(int nextIndex = rootIndices.get(0); nextIndex >= 0; nextIndex = getNextRootIndex(nextIndex)) 
        generate0(myCurrentFragment.getRow(nextIndex), nextIndex, recursive, ssdCycles);

      // Post-recursive generators see the subtree after all of its children were processed.
      for (GeneratorDriver gd : generators) {
        if (gd.isPostRecursive()) {
          generate(gd);
          itemChangeFilters = Util.createOrAppend(itemChangeFilters, myNodeItemChangeFilters);
          updateCheckers = Util.createOrAppend(updateCheckers, myNodeUpdateCheckers);
        }
      }

      // The assertion checks that the recursion popped exactly the node it pushed.
      long last = myCurrentPath.removeLast();
      assert last == node;

      putOrAppend(myEventFilters, node, itemChangeFilters);
      putOrAppend(myUpdateCheckers, node, updateCheckers);
    }

    /**
     * Generators inside a substructure are skipped; only generators without a substructure in
     * their provenance run here.
     */
    private List<GeneratorDriver> getGenerators(IntList rowIndexes) {
      List<GeneratorDriver> result = new ArrayList<GeneratorDriver>();
      for (IntIterator it : rowIndexes) {
        long rowId = myCurrentFragment.getRow(it.value());
        GeneratorDriver gd = getGenerator(rowId);
        if (gd != null && getSubstructure(rowId) == null)
          result.add(gd);
      }
      return result;
    }

    private IntList recursionRoots(int index) {
      return getChildIndices(myCurrentFragment, index);
    }

    /**
     * The forest is stored in preorder with depths, so the children of a row are the following
     * rows at its depth plus one, up to the first row at or above its depth; index -1 gives the
     * roots. For depths [0,1,1,2,0], index 0 gives [1,2] and index -1 gives [0,4].
     */
    private IntList getChildIndices(Forest forest, int index) {
      assert index >= -1 && index < forest.size();
      IntArray result = null;
      int targetDepth = index == -1 ? 0 : forest.getDepth(index) + 1;
      for(int i = index + 1, n = forest.size(); i < n; i++) {
        int depth = forest.getDepth(i);
        if (depth == targetDepth) {
          if (result == null)
            result = new IntArray();
          result.add(i);
        } else if (depth < targetDepth)
          break;
      }
      return result == null ? IntList.EMPTY : result;
    }

    private int getNextRootIndex(int index) {
      return getNextSiblingIndex(myCurrentFragment, index);
    }

    /**
     * Scans forward for the next row at the same depth and stops at a shallower one. For depths
     * [0,1,1,2,0], index 1 gives 2, and index 2 gives -1 because row 4 is shallower.
     */
    private int getNextSiblingIndex(Forest forest, int index) {
      assert index >= 0 && index < forest.size();
      int targetDepth = forest.getDepth(index);
      for(int i = index + 1, n = forest.size(); i < n; i++) {
        int depth = forest.getDepth(i);
        if (depth == targetDepth)
          return i;
        else if (depth < targetDepth)
          break;
      }
      return -1;
    }

    /**
     * Built from the row of each generator in the list, and stored under key 0 by generate0.
     */
    private ItemChangeFilter createGeneratorChangeFilter(List<GeneratorDriver> generators) {
      RecordingItemChangeFilter filter = BasicItemChangeFilter.createRecording();
      for (GeneratorDriver gd : generators)
        filter.recordItem(getRow(gd.getRowId()));
      return filter;
    }

    /**
     * Runs one generator on the subtree of the node on top of the path and writes its output back
     * into the fragment. Registered filters and checkers are left in the scratch lists for
     * generate0. The running id and auth context are cleared even if the generator throws, and
     * timing and thread name are always restored.
     */
    private void generate(GeneratorDriver gd) {
      long start = logGeneratorStarts(gd);
      try {
        myNodeItemChangeFilters.clear();
        myNodeUpdateCheckers.clear();
        long node = myCurrentPath.getLast(0);
        if (node == myFragmentParent)
          // inserters that connect to children of the fragment root are given a 0 root, everyone else works with real provenance
          node = 0;
        myCurrentInput = myCurrentFragment.copySubforest(node);
        myRunningGeneratorId = gd.getRowId();
        // A driver's depth is computed once, from its row's position in the fragment, or 0 if the
        // row is not there.
        if (gd.getDepth() < 0) {
          int index = myCurrentFragment.indexOf(myRunningGeneratorId);
          gd.setDepth(index >= 0 ? myCurrentFragment.getDepth(index) : 0);
        }
        // Depth of the input relative to the generator's own row: with path [0, a] and a generator
        // at depth 0 the input depth is 1.
        myCurrentInputDepth = myCurrentPath.size() - gd.getDepth() - 1;

        myRunningAuthContext = getAuthContext(gd);
        try {
          // Visibility is computed inside the generator's auth context so the invisible set
          // matches the user the generator runs as.
          myRunningAuthContext.sudo(new SimpleCallable<Void>() {
            @Override
            public Void call() {
              checkRowVisibility();
              gd.generate(myCurrentInput, RefreshContext.this);
              return null;
            }
          });
        } finally {
          myRunningGeneratorId = 0;
          myRunningAuthContext = null;
        }
        // The generator's changes become visible to the generators that run after it and to the
        // recursion below.
        myCurrentFragment.replaceSubtreesMutuallyExclusive(node, myCurrentInput);
      } finally {
        logGeneratorStops(gd, start);
      }
    }

    private long logGeneratorStarts(GeneratorDriver gd) {
      // A start of 0 means debug logging was off and no duration is logged; the thread name push
      // is paired with the pop in logGeneratorStops.
      long start = 0;
      if (logger.isDebugEnabled()) {
        logger.debug("running generator " + getDebugGeneratorDescription(gd));
        start = System.nanoTime();
      }
      ThreadNameInfo.push("Generating #" + gd.getGeneratorId() + " " + getShortForestSpecName(myForestSpec));
      return start;
    }

    private void logGeneratorStops(GeneratorDriver gd, long start) {
      ThreadNameInfo.pop();
      if (logger.isDebugEnabled() && start != 0) {
        long t = (System.nanoTime() - start) / 1000000;
        logger.debug("generation finished in " + t + "ms : " + getDebugGeneratorDescription(gd));
      }
    }

    /**
     * Used only for debug logs; any failure while describing the generator is logged and replaced
     * by "?".
     */
    private String getDebugGeneratorDescription(GeneratorDriver gd) {
      try {
        Map<String, Object> params = Util.removeNullValues(gd.getParameters());
        return "#" + gd.getGeneratorId() + " " + gd.getGenerator().getClass().toString()
          + " " + StructureUtil.toJson(params, GENERATOR_PARAMETERS_DEBUG_MAPPER)
          + " for " + myForestSpec;
      } catch (Exception e) {
        logger.warn("unexpected problem", e);
        return "?";
      }
    }

    /**
     * Compact label for thread names: structure id, query type, clipboard, or the spec's full text
     * as a last resort.
     */
    private String getShortForestSpecName(ForestSpec forestSpec) {
      Long structureId = forestSpec.getStructureId();
      if (structureId != null)
        return "(structure:" + structureId + ")";
      ForestSpec.SQuery query = forestSpec.getSQuery();
      if (query != null)
        return "(query:" + query.getType() + ")";
      String clipboardSessionId = forestSpec.getClipboardSessionId();
      if (clipboardSessionId != null)
        return "(clipboard)";
      return forestSpec.toString();
    }

    private GfsAuthContext getAuthContext(GeneratorDriver driver) {
      return driver.isProducer() ? myProducerContext : myTransformerContext;
    }

    /**
     * The set is cleared and reused when its threshold already covers the input size; otherwise a
     * new set sized for the input replaces it. With security overridden no row is hidden;
     * otherwise hidden rows come from the permissions cache for the running user.
     */
    private void checkRowVisibility() {
      if (myCheckedRows.getThreshold() >= myCurrentInput.size()) {
        // only grow the map, otherwise let go
        myCheckedRows.clear();
      } else {
        myCheckedRows = LongOpenHashSet.createForAdd(myCurrentInput.size());
      }
      myCheckedRows.addAll(myCurrentInput.getRows());
      if (myRunningAuthContext.isSecurityOverridden()) {
        myInvisibleRows = LongSet.EMPTY;
      } else {
        myInvisibleRows = myPermissionsCache.getInvisibleRows(myCurrentInput.getRows(), myRunningAuthContext.getUser());
      }
    }

    /**
     * The first list is stored as-is if it is an ArrayList, otherwise it is copied into one so
     * later appends work even for fixed-size lists such as Arrays.asList. A null value with no
     * existing entry stores null as a marker, and a null value never clears a non-null entry.
     */
    private <K, V> void putOrAppend(@NotNull Map<K, List<V>> map, @NotNull K key, @Nullable List<V> value) {
      List<V> oldValue = map.get(key);
      if (oldValue == null) {
        map.put(key, value != null && !(value instanceof ArrayList) ? new ArrayList<V>(value) : value);
      } else if (value != null)
        oldValue.addAll(value);
    }

    @NotNull
    LongObjHppcOpenHashMap<LongArray> getTouches() {
      return myTouches;
    }

    @Nullable
    LongIntMap getInserterAttachments() {
      return myInserterAttachments;
    }

    /**
     * putIfAbsent keeps the first decision for an inserter, including a detachment already
     * recorded through recordDetachedInserters.
     */
    private void setInsertersAttachment(List<GeneratorDriver> inserters, boolean attached) {
      if (!inserters.isEmpty()) {
        if (myInserterAttachments == null)
          myInserterAttachments = new LongIntHppcOpenHashMap();
        int attachment = attached ? 1 : -1;
        for (GeneratorDriver inserter : inserters) {
          myInserterAttachments.putIfAbsent(inserter.getRowId(), attachment);
        }
      }
    }

    @Override
    public void recordDetachedInserters(LongList detachedInserters) {
      // Each detached inserter must be new to the map, which the size assertion checks.
      if (!detachedInserters.isEmpty()) {
        if (myInserterAttachments == null)
          myInserterAttachments = new LongIntHppcOpenHashMap();
        int sizeBefore = myInserterAttachments.size();
        myInserterAttachments.putAllKeys(detachedInserters, IntIterators.repeat(-1));
        assert myInserterAttachments.size() == sizeBefore + detachedInserters.size()
          : detachedInserters + " " + myInserterAttachments;
      }
    }

    /**
     * Reuses an existing row for the same item and creator when semantics and original id match
     * and the row is not yet used in this pass. A row last created under the same parent, or one
     * whose parent or target is unknown, is taken at once. A row from another parent is only a
     * fallback, if the parameters allow reuse. Otherwise a new transient row is created. The row's
     * provenance starts with its creator, and its parent is recorded for the next refresh.
     */
    private long createRow(ItemIdentity itemId, long semantics, long creatorId, long originalId, long under) {
      long rowId = 0;
      for (LongIterator it : myRowManager.findRows(itemId, creatorId)) {
        final long candidateId = it.value();
        StructureRow row = getRowUnchecked(candidateId);
        if (row.getSemantics() == semantics && TransientRow.getOriginalId(row) == originalId && !myUsedRows.contains(candidateId)) {
          long parent = myRowParents.containsKey(candidateId) ? myRowParents.lget() : -1;
          if (under < 0 || parent < 0 || parent == under) {
            rowId = candidateId;
            break;
          } else if (rowId == 0 && myParameters.shouldReuseRow(candidateId)) {
            // row was previously used under a different parent, use it only as the last resort
            rowId = candidateId;
            // do not break; maybe there is a row with the same (item, generator, parent) tuple we will find later
          }
        }
      }
      if (rowId == 0)
        rowId = myRowManager.createTransientRow(itemId, semantics, creatorId, originalId);
      else
        myParameters.markRowUsed(rowId);
      // Marking the row used here keeps later createRow calls in this pass from handing it out
      // again.
      myUsedRows.add(rowId);
      myTouches.put(rowId, LongArray.create(creatorId));
      if (under >= 0)
        myRowParents.put(rowId, under);
      return rowId;
    }

    /**
     * For an extender, if an ancestor on the current path was touched by the same extender and
     * holds the same item, the new row carries a loop marker for that ancestor instead of the
     * item; the search starts from the deepest ancestor.
     */
    @Override
    public long createRow(StructureRow row, long under) {
      ItemIdentity itemId = row.getItemId();
      long semantics = row.getSemantics();
      if (getGenerator(myRunningGeneratorId) instanceof ExtenderDriver) {
        for (int i = myCurrentPath.size() - 1; i >= 0; i--) {
          long rowId = myCurrentPath.get(i);
          if (isTouchedBy(rowId, myRunningGeneratorId) && itemId.equals(getRow(rowId).getItemId())) {
            itemId = CoreIdentities.loopMarker(rowId);
            break;
          }
        }
      }
      return createRow(itemId, semantics, myRunningGeneratorId, 0, under);
    }

    @Override
    public long copyRow(StructureRow row, LongList pv, long under) {
      final long copyId = createRow(row.getItemId(), row.getSemantics(), myRunningGeneratorId, row.getRowId(), under);
      importRow(copyId, pv);
      return copyId;
    }

    @Override
    public void importRow(long rowId, LongList pv) {
      myTouches.put(rowId, new LongArray(pv));
      touch(rowId);
    }

    private boolean isTouchedBy(long rowId, long genId) {
      LongArray touches = myTouches.get(rowId);
      return touches != null && touches.contains(genId);
    }

    @Override
    public void touch(long rowId) {
      myTouches.get(rowId).add(myRunningGeneratorId);
    }

    @Override
    public int getInputDepth() {
      return myCurrentInputDepth;
    }

    @Override
    public void addItemChangeFilter(ItemChangeFilter filter) {
      myNodeItemChangeFilters.add(new GeneratorItemChangeFilter(myRunningGeneratorId, myRunningAuthContext.wrap(filter)));
    }

    @Override
    public void addUpdateChecker(UpdateChecker checker) {
      myNodeUpdateCheckers.add(myRunningAuthContext.wrap(checker));
    }

    Map<Long, List<GeneratorItemChangeFilter>> getEventFilters() {
      return myEventFilters;
    }

    Map<Long, List<UpdateChecker>> getUpdateCheckers() {
      return myUpdateCheckers;
    }

    /**
     * Starts from the current transformed forest and, in processing order, replaces each
     * regenerated node's subtree with its fragment after generator rows in the fragment are
     * rearranged.
     */
    ArrayForest getFinalForest() {
      ArrayForest forest = new ArrayForest(accessTransformedVersionedForest().getForest());
      for (Map.Entry<Long, Forest> e : myFragments.entrySet()) {
        rearrangeGenerators(e.getValue());
        forest.replaceSubtrees(e.getKey(), e.getValue());
      }
      return forest;
    }

    /**
     * Reorders generator rows among their siblings. The first pass finds parents whose children a
     * sorter orders. The second pass moves generator rows to the top of each parent, in ORDER.
     * Generators of a substructure are placed right after that substructure's generator. Inserters
     * move along only under sorted parents or next to a grouper or sorter, and each moved inserter
     * is recorded as detached, the others as attached.
     */
    @Override
    public void rearrangeGenerators(Forest forest) {
      final LongOpenHashSet sortedRoots = new LongOpenHashSet();
      forest.scanDownwards(new ForestScanner() {
        @Override
        public void acceptRow(@NotNull ForestScanControl control, long row) {
          GeneratorDriver driver = getGenerator(row);
          if (driver instanceof SorterDriver && getSubstructure(row) == null) {
            Integer from = StructureUtil.getSingleParameterInteger(driver.getParameters(), "from");
            Integer to = StructureUtil.getSingleParameterInteger(driver.getParameters(), "to");
            long parent = control.getParent();
            // A root-level sorter with from absent or 1 and no to sorts the whole forest, so every
            // row and the root are marked and the scan stops.
            if (parent == 0 && (from == null || from == 1) && to == null) {
              sortedRoots.add(0);
              sortedRoots.addAll(control.getForest().getRows());
              control.cancel();
            } else if (from == null && to == null) {
              assert control.getDepth() > 0 : control + " " + parent + " " + control.getParentIndex();
              // A sorter with no range sorts its parent's whole subtree, so every row from the
              // parent's index up to the index returned by skipParentSubtree is marked.
              int parentIndex = control.getParentIndex();
              int nextIndex = control.skipParentSubtree(control.getDepth() - 1);
              sortedRoots.addAll(control.getForest().getRows().subList(parentIndex, nextIndex));
            } else {
              final Forest forest = parent == 0 ? control.getForest() : control.getForest().subtree(parent);
              for (int i = 1, size = forest.size(); i < size; i++) {
                final long r = forest.getRow(i);
                if (r != row) {
                  // Levels count from 1 at the scanned forest's depth 0; with from=2 and to=2 only
                  // rows at depth 1 are marked, never the sorter row itself.
                  int depth = forest.getDepth(i) + 1;
                  if ((from == null || from <= depth) && (to == null || to >= depth))
                    sortedRoots.add(r);
                }
              }
            }
          }
        }
      });
      ForestParentChildrenVisitor rearranger = new ForestParentChildrenVisitor() {
        final List<GeneratorDriver> independent = new ArrayList<GeneratorDriver>();
        final LongObjHppcOpenHashMap<List<GeneratorDriver>> dependencies =
          new LongObjHppcOpenHashMap<List<GeneratorDriver>>();
        final List<GeneratorDriver> inserters = new ArrayList<GeneratorDriver>();
        final List<GeneratorDriver> moveToTop = new ArrayList<GeneratorDriver>();

        @Override
        public boolean visit(@NotNull Forest forest, long parent, @NotNull LongList children) {
          if (children.isEmpty())
            return true;
          collectDependencies(children);
          if (!independent.isEmpty())
            rearrange(forest, parent, 0, independent, sortedRoots.contains(parent));
          else if (!dependencies.isEmpty()) {
            rearrange(forest, parent, 0, dependencies.remove(topmost()), sortedRoots.contains(parent));
          }
          assert dependencies.isEmpty() : dependencies;
          return true;
        }

        // Splits the generator children into those without a substructure and groups keyed by the
        // row of the substructure generator that created them; NullDriver.wrap covers generator
        // rows with no resolvable driver.
        private void collectDependencies(LongList children) {
          independent.clear();
          dependencies.clear();
          for (LongIterator it : children) {
            StructureRow row = getRowUnchecked(it.value());
            if (!RowUtil.isGenerator(row))
              continue;
            GeneratorDriver driver = NullDriver.wrap(getGenerator(it.value()), it.value());
            GeneratorDriver creator = getSubstructure(it.value());
            if (creator == null)
              independent.add(driver);
            else if (dependencies.containsKey(creator.getRowId()))
              dependencies.lget().add(driver);
            else
              dependencies.put(creator.getRowId(), Lists.newArrayList(driver));
          }
        }

        // Moves each non-inserter driver, then the inserters if they are to move, so that each
        // follows the previous one, starting at the first position when after is 0. A failed move
        // is ignored and the next driver is placed after the failed one anyway. Dependent groups
        // are then placed after their substructure driver, recursively.
        private void rearrange(Forest forest, long parent, long after, List<GeneratorDriver> drivers, boolean moveInserters) {
          inserters.clear();
          moveToTop.clear();
          for (GeneratorDriver driver : drivers) {
            if (driver instanceof InserterDriver)
              inserters.add(driver);
            else {
              moveToTop.add(driver);
              if (driver instanceof GrouperDriver || driver instanceof SorterDriver)
                moveInserters = true;
            }
          }
          Collections.sort(moveToTop, ORDER);
          if (moveInserters)
            moveToTop.addAll(inserters);
          setInsertersAttachment(inserters, !moveInserters);
          for (GeneratorDriver driver : moveToTop) {
            try {
              ((ArrayForest) forest).moveSubtree(driver.getRowId(), parent, after);
            } catch (StructureException ignore) {
            }
            after = driver.getRowId();
          }
          for (GeneratorDriver driver : drivers) {
            List<GeneratorDriver> dependent = dependencies.remove(driver.getRowId());
            if (dependent == null)
              dependent = dependencies.remove(driver.getRowId());
            if (dependent != null)
              rearrange(forest, parent, driver.getRowId(), dependent, moveInserters);
          }
        }

        // The topmost group is the key that never appears as a driver inside another group; the
        // assertion expects exactly one.
        private long topmost() {
          LongOpenHashSet keys = LongOpenHashSet.createFrom(dependencies.keySet());
          for (Iterator<List<GeneratorDriver>> it = dependencies.valuesIterator(); it.hasNext();) {
            for (GeneratorDriver driver : it.next()) {
              keys.remove(driver.getRowId());
            }
          }
          assert keys.size() == 1;
          return keys.iterator().nextValue();
        }
      };
      // Every parent is visited children-first, and the root level is handled by an explicit visit
      // with the forest's roots.
      forest.visitParentChildrenUpwards(rearranger);
      rearranger.visit(forest, 0, forest.getRoots());
    }

    @Override
    public ItemForest previewForest() {
      final ArrayForest forest = new ArrayForest(myCurrentInput).makeImmutable();
      return new ItemForest() {
        @NotNull
        @Override
        public Forest getForest() {
          return forest;
        }

        @NotNull
        @Override
        public StructureRow getRow(long rowId) throws MissingRowException {
          return RefreshContext.this.getRow(rowId);
        }
      };
    }

    @Override
    public ForestSpec getForestSpecBeingTransformed() {
      return myForestSpec == null ? null : myForestSpec.getLastTransformedSpec();
    }

    @NotNull
    @Override
    public ItemVersionUpdate itemsUpdate() {
      return myItemsUpdate;
    }

    @Nullable
    @Override
    public <T> T getObject(@Nullable Object key) {
      SoftReference<T> ref = (SoftReference<T>) getObject(myRunningGeneratorId, key);
      return ref == null ? null : ref.get();
    }

    @Override
    public void putObject(@Nullable Object key, @Nullable Object value) {
      putObject(myRunningGeneratorId, key, value == null ? null : new SoftReference(value));
    }

    @Override
    public String toString() {
      return "GFS " + myForestSpec.toRest().toString() + " myRunningGeneratorId = " + myRunningGeneratorId
        + " myRunningAuthContext = " + myRunningAuthContext;
    }
  }

  /**
   * One driver's part in an edit: the source whose forest it sees, that forest, and the update
   * expressed in that source's rows, plus the options offered and the option finally chosen.
   */
  static final class DriverFrame {
    final GeneratorDriver driver;
    final TransformingForestSource gfs;
    final Forest currentForest;
    final DomainUpdate update;

    UpdateOptions options;
    DriverOption primary;
    DriverOption secondary;
    DriverOption optional;
    DriverOption chosen;
    /**
     * True while the frame has a primary option that competes with other primaries and no choice
     * has been made between them.
     */
    boolean conflict;

    /**
     * Row id of the top-level driver the frame came from; frames produced inside a substructure
     * carry the substructure driver's row id.
     */
    long replacingGeneratorId;

    DriverFrame(GeneratorDriver driver, TransformingForestSource gfs, Forest currentForest, DomainUpdate update) {
      this.driver = driver;
      this.gfs = gfs;
      this.currentForest = currentForest;
      this.update = update;
    }

    @Override
    public String toString() {
      return driver.getClass().getSimpleName() + '#' + driver.getRowId();
    }
  }

  /**
   * One candidate update offered by a driver, with the outcome, explanation, effects and yield
   * flag recorded when the driver evaluates it.
   */
  static final class DriverOption {
    final DomainUpdate update;
    Outcome outcome;
    String outcomeExplanation;
    List<Effects> effects;
    boolean yield;

    DriverOption(DomainUpdate update) {
      this.update = update;
    }

    static DriverOption of(DomainUpdate update) {
      // Keeps absent options absent, so frames can test primary, secondary and optional for null.
      return update == null ? null : new DriverOption(update);
    }

    @Override
    public String toString() {
      return update + "/" + outcome;
    }
  }

  /**
   * One recorded effect: the pair kept for undo/redo, the runnable executed now, and the exception
   * it threw, if any, which is reported as a problem instead of failing the whole update.
   */
  static final class Effects {
    final EffectPair pair;
    final StructureRunnable immediate;
    final String explanation;
    StructureException exception;

    public Effects(EffectPair pair, StructureRunnable immediate, String explanation) {
      this.pair = pair;
      this.immediate = immediate;
      this.explanation = explanation;
    }
  }

  /**
   * Runs a single user edit or undo/redo over this source. Each driver is consulted inside
   * withFrame, so the frame's source and forest apply. The callbacks block, yield, cantHandle,
   * handle and effect write into the outcome fields, which evaluateOption resets before each call
   * and reads afterwards.
   */
  private class UpdateContext extends AbstractContext implements GeneratorDriver.UpdateContext, UpdatableForestSource.Update.Visitor {
    private final Map<String, Object> myParameters;
    /**
     * Builds, on first request, the parameters meant for one driver from keys prefixed with its
     * row id and a colon, then caches the result. For example, {"42:Act": true, "7:Pass": true}
     * gives {"Act": true} for driver 42.
     */
    private final Map<Long, Map<String, Object>> myPerDriverParameters = new HashMap<Long, Map<String, Object>>() {
      @Override
      public Map<String, Object> get(Object key) {
        if (key instanceof Long && !containsKey(key)) {
          String prefix = key + ":";
          ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
          for (Map.Entry<String, Object> e : UpdateContext.this.myParameters.entrySet()) {
            if (e.getKey().startsWith(prefix))
              builder.put(e.getKey().substring(prefix.length()), e.getValue());
          }
          put((Long) key, builder.build());
        }
        return super.get(key);
      }
    };
    
    /**
     * Null at top level, where the row and forest accessors fall back to this source.
     */
    private DriverFrame myTopFrame;
    private Outcome myOutcome;
    private String myOutcomeExplanation;
    private final List<Effects> myEffects = new ArrayList<Effects>();
    private boolean myYield;
    private StructureRunnable myImmediateEffect;
    private String myEffectExplanation;

    /**
     * Number of roots and rows of the edit, used by checkConfirmation; a remove counts only its
     * roots as rows.
     */
    private int myAffectedRoots;
    private int myAffectedRows;

    /**
     * Set by resolveConflict to the driver whose option won; its rows are used to find
     * replacements for the edited rows.
     */
    private Long myReplacingGeneratorId = null;
    /**
     * Old-to-new row id mapping collected over the whole edit and returned with the result.
     */
    private LongLongHppcOpenHashMap myRowIdReplacements = null;

    private List<AppliedEffectBatch> myAppliedEffects = new ArrayList<AppliedEffectBatch>();
    private List<EffectProblem> myEffectProblems = new ArrayList<EffectProblem>();
    private List<GeneratorAction> myGeneratorActions = new ArrayList<GeneratorAction>();

    private UpdateContext(Map<String, Object> parameters) {
      myParameters = parameters == null ? Collections.<String, Object>emptyMap() : parameters;
    }

    @Override
    public void putObject(@Nullable Object key, @Nullable Object value) {
      putObject(topGenId(), key, value);
    }

    @Nullable
    @Override
    public <T> T getObject(@Nullable Object key) {
      if (AuthContext.class.equals(key)) {
        boolean producer = myTopFrame == null || myTopFrame.driver.isProducer();
        if (topGfs() instanceof GeneratingForestSource) {
          GeneratingForestSource gfs = (GeneratingForestSource) topGfs();
          try {
            return (T) new GfsAuthContext(gfs.getGeneratingUser(), !producer);
          } catch (StructureException e) {
            // handled below
          }
        }
        return (T) AuthContext.CURRENT;
      }
      return (T) getObject(topGenId(), key);
    }

    private long topGenId() {
      return myTopFrame == null ? 0 : myTopFrame.driver.getRowId();
    }

    @NotNull
    public UpdatableForestSource.UpdateResult apply(UpdatableForestSource.Update update) {
      try {
        UpdateSanityCheck.check(currentForest(), update);
        update.accept(this);
        return UpdateResultImpl.success(myRowIdReplacements, myAppliedEffects, myEffectProblems, myGeneratorActions);
      } catch (InteractionException e) {
        return UpdateResultImpl.interaction(e.getParameters());
      } catch (StructureException e) {
        return UpdateResultImpl.errors(e);
      }
    }

    @NotNull
    public UpdatableForestSource.UpdateResult applyUndoRedo(List<Pair<Long, EffectBatch>> batches, boolean undo) {
      myAppliedEffects.clear();
      for (Pair<Long, EffectBatch> p : reverseIf(batches, undo)) {
        final long batchId = p.first();
        EffectBatch batch = p.second();
        synchronized (batch) {
          if (undo == (batch.state == EffectState.UNDONE)) {
            // already done or undone;
            myAppliedEffects.add(new AppliedEffectBatchImpl(batchId, Collections.<AppliedEffect>emptyList()));
          } else {
            myEffects.clear();
            for (EffectPair pair : reverseIf(batch.effects, undo)) {
              // A missing inverse or effect is treated as an empty effect, so it contributes
              // nothing.
              UpdateEffect effect = StructureUtil.nnv(undo ? pair.inverse : pair.effect, EmptyEffect.INSTANCE);
              myOutcome = Outcome.NONE;
              myOutcomeExplanation = null;
              myImmediateEffect = null;
              myEffectExplanation = null;
              // Applying the effect to this context only collects its immediate runnable; the
              // runnables are executed together afterwards, and blocked effects are reported as
              // problems.
              effect.apply(this);
              if (myOutcome != Outcome.BLOCKED) {
                if (myImmediateEffect != null)
                  myEffects.add(new Effects(pair, myImmediateEffect, myEffectExplanation));
              } else {
                myEffectProblems.add(new EffectProblemImpl(pair.generatorRowId, myOutcomeExplanation));
              }
            }
            for (Effects effects : myEffects)
              applyEffects(effects);
            ItemForest rowsToReplace = null;
            LongToLong replacingGenerator = null;
            StructureRow replaceUnder = null;
            RowsToReplace replace = undo ? batch.undoReplace : batch.redoReplace;
            // Rows are re-matched only when the batch was recorded for this spec at the same
            // forest version signature, since its stored row ids are meaningless otherwise.
            if (replace != null && myForestSpec.equals(batch.spec) && accessTransformedVersionedForest().getVersion().getSignature() == batch.version.getSignature()) {
              rowsToReplace = new ContextBackedItemForest(replace.forest, this);
              replacingGenerator = replace;
              replaceUnder = getRow(replace.under);
            }
            LongLongHppcOpenHashMap replacements = collectRowIdReplacements(rowsToReplace, replacingGenerator, replaceUnder, batch.movedRow);
            if (replacements != null) {
              addRowIdReplacements(replacements);
              // update the opposite replacement of this batch in place, so that rows replaced now are found by the next undo or redo
              replace.replacements = replacements;
              replace = undo ? batch.redoReplace : batch.undoReplace;
              if (replace != null) {
                // Rewrites the opposite direction's data in terms of the rows created now. For
                // example, if the opposite map is {10→20} and the current replacements contain
                // {20→30}, then row 10 becomes 30 in its forest and its keys.
                LongLongHppcOpenHashMap update = new LongLongHppcOpenHashMap(replace.replacements.size());
                for (LongLongIterator it : replace.replacements) {
                  if (replacements.containsKey(it.right())) {
                    long newId = replacements.lget();
                    if (newId != it.left())
                      update.put(it.left(), newId);
                  }
                }
                if (!update.isEmpty()) {
                  replace.forest = replaceRows(replace.forest, update);
                  replace.replacements = replaceKeys(replace.replacements, update);
                  replace.replacingGenerators = replaceKeys(replace.replacingGenerators, update);
                }
              }
            }
            List<AppliedEffect> applied = new ArrayList<AppliedEffect>(myEffects.size());
            for (Effects effects : myEffects) {
              if (effects.exception == null) {
                applied.add(new AppliedEffectImpl(effects.pair.generatorRowId, effects.pair.external, effects.explanation, true)); 
              } else {
                myEffectProblems.add(new EffectProblemImpl(effects.pair.generatorRowId, effects.exception.getLocalizedMessage()));
              }
            }
            myAppliedEffects.add(new AppliedEffectBatchImpl(batchId, reverseIf(applied, undo)));
            // The timestamp is taken from System.nanoTime, so it can only be compared with other
            // such timestamps.
            batch.state = undo ? EffectState.UNDONE : EffectState.APPLIED;
            batch.timestamp = System.nanoTime();
          }
        }
      }
      return UpdateResultImpl.success(myRowIdReplacements, reverseIf(myAppliedEffects, undo), reverseIf(myEffectProblems, undo),
        Collections.<GeneratorAction>emptyList());
    }

    private <T> List<T> reverseIf(List<T> list, boolean reverse) {
      // Lists.reverse returns a reversed view, not a copy.
      return reverse ? Lists.reverse(list) : list;
    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Add add) throws StructureException {
      long rowId = add.getFragment().getForest().getRow(0);
      checkUnderIsNotGenerator(add.getUnder(), rowId);
      myAffectedRoots = add.getFragment().getForest().getRoots().size();
      myAffectedRows = add.getFragment().getForest().size();
      DomainUpdate.Add update = DomainUpdate.add(ImmutableItemForest.copy(add.getFragment()),
        PositionImpl.position(getRow(add.getUnder()), getRow(add.getAfter()), getRow(add.getBefore())));
      List<DriverFrame> frames = updatePipeline(update);
      checkConfirmation(frames, rowId);
      checkForErrors(frames, rowId);
      myGeneratorActions = toGeneratorActions(frames);
      if (!isDryRun()) {
        applyEffects(frames);
        final LongLongHppcOpenHashMap replacements =
          collectRowIdReplacements(update.getFragment(), returnConst(myReplacingGeneratorId), update.getPositionTo().getUnder(), 0);
        addRowIdReplacements(replacements);
        recordEffects(0, null, 0, 0, null, frames);
      }
    }

    @NotNull
    private List<GeneratorAction> toGeneratorActions(@NotNull List<DriverFrame> frames) {
      return Lists.transform(frames, new Function<DriverFrame, GeneratorAction>() {
        @Override
        public GeneratorAction apply(DriverFrame frame) {
          return GeneratorAction.of(frame.driver.getRowId(), getDriverChar(frame), getUpdateChar(frame), frame.chosen.outcome);
        }
      });
    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Copy copy) throws StructureException {
      checkUnderIsNotGenerator(copy.getUnder(), copy.getFragment().getForest().getRow(0));

      myAffectedRoots = copy.getFragment().getForest().getRoots().size();
      myAffectedRows = copy.getFragment().getForest().size();

      myGeneratorActions.clear();
      List<DomainUpdate> updates = new ArrayList<DomainUpdate>(myAffectedRoots);
      for (LongIterator it : copy.getFragment().getForest().getRoots()) {
        long rowId = it.value();
        ImmutableItemForest fragment = ImmutableItemForest.copySubtree(copy.getFragment(), rowId);
        updates.add(DomainUpdate.copy(fragment, PositionImpl.position(getRow(copy.getUnder()), getRow(copy.getAfter()), getRow(copy.getBefore())),
          originalRows(fragment, copy.getOriginalRows())));
      }

      checkConfirmationAndErrors(updates);

      long after = copy.getAfter();
      for (LongIterator it : copy.getFragment().getForest().getRoots()) {
        long rowId = it.value();
        ImmutableItemForest fragment = ImmutableItemForest.copySubtree(copy.getFragment(), rowId);
        DomainUpdate.Copy update = DomainUpdate.copy(fragment, PositionImpl.position(getRow(copy.getUnder()), getRow(after), getRow(copy.getBefore())),
          originalRows(fragment, copy.getOriginalRows()));
        List<DriverFrame> frames = updatePipeline(update);
        checkConfirmation(frames, rowId);
        checkForErrors(frames, rowId);
        myGeneratorActions.addAll(toGeneratorActions(frames));
        if (!isDryRun()) {
          applyEffects(frames);
          LongLongHppcOpenHashMap replacements =
            collectRowIdReplacements(update.getFragment(), returnConst(myReplacingGeneratorId), update.getPositionTo().getUnder(), 0L);
          // Copied rows not replaced by generated rows are mapped to their originals when those
          // are still in the forest.
          replacements = collectOriginalRowIdsAsReplacements(replacements, update.getFragment(), copy.getOriginalRows());
          addRowIdReplacements(replacements);
          recordEffects(0, null, 0, 0, null, frames);
          after = getReplacementIfPresent(rowId);
        }
      }
    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Move move) throws StructureException {
      LongList rowIds = removeRowsCreatedByGenerators(move.getRowIds());
      rowIds = removeCopiesOfRows(rowIds);
      checkUnderIsNotGenerator(move.getUnder(), rowIds.get(0));

      myAffectedRoots = rowIds.size();
      myAffectedRows = 0;

      myGeneratorActions.clear();
      List<DomainUpdate> updates = new ArrayList<DomainUpdate>(myAffectedRoots);
      for (LongIterator it : rowIds) {
        long rowId = it.value();
        ItemForest subtree = rowSubtree(rowId);
        // Moves count whole subtrees for confirmation.
        myAffectedRows += subtree.getForest().size();
        updates.add(
          DomainUpdate.move(getRow(rowId), subtree,
            currentPosition(rowId),
            PositionImpl.position(getRow(move.getUnder()), getRow(move.getAfter()), getRow(move.getBefore()))));
      }

      checkConfirmationAndErrors(updates);

      long after = move.getAfter();
      for (LongIterator it : rowIds) {
        long rowId = it.value();
        DomainUpdate.Move update = DomainUpdate.move(getRow(rowId), rowSubtree(rowId),
          currentPosition(rowId),
          PositionImpl.position(getRow(move.getUnder()), getRow(after), getRow(move.getBefore())));
        List<DriverFrame> frames = updatePipeline(update);
        checkConfirmation(frames, rowId);
        checkForErrors(frames, rowId);
        myGeneratorActions.addAll(toGeneratorActions(frames));
        if (!isDryRun()) {
          applyEffects(frames);
          // Passing the moved row lets the refresh reuse it, and the batch records both parents so
          // undo and redo can put rows back.
          LongLongHppcOpenHashMap replacements =
            collectRowIdReplacements(update.getFragment(), returnConst(myReplacingGeneratorId), update.getPositionTo().getUnder(), rowId);
          addRowIdReplacements(replacements);
          recordEffects(rowId, update.getFragment(), update.getPositionTo().getUnder().getRowId(),
            update.getPositionFrom().getUnder().getRowId(), replacements, frames);
          after = getReplacementIfPresent(rowId);
        }
      }
    }

    /**
     * Later roots are placed after the replacement of the previous root when the earlier move
     * replaced it.
     */
    long getReplacementIfPresent(long rowId) {
      return myRowIdReplacements != null && myRowIdReplacements.containsKey(rowId)
        ? myRowIdReplacements.lget() : rowId;
    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Remove remove) throws StructureException {
      LongList rowIds = removeRowsCreatedByGenerators(remove.getRowIds());
      rowIds = removeCopiesOfRows(rowIds);

      myAffectedRows = myAffectedRoots = rowIds.size();
      myGeneratorActions.clear();
      List<DomainUpdate> updates = new ArrayList<DomainUpdate>(myAffectedRoots);

      for (LongIterator it : rowIds) {
        long rowId = it.value();
        updates.add(DomainUpdate.remove(getRow(rowId), rowSubtree(rowId), currentPosition(rowId)));
      }
      
      checkConfirmationAndErrors(updates);

      for (LongIterator it : rowIds) {
        long rowId = it.value();
        DomainUpdate update = DomainUpdate.remove(getRow(rowId), rowSubtree(rowId), currentPosition(rowId));
        List<DriverFrame> frames = updatePipeline(update);
        checkConfirmation(frames, update.getRow().getRowId());
        checkForErrors(frames, update.getRow().getRowId());
        myGeneratorActions.addAll(toGeneratorActions(frames));
        if (!isDryRun()) {
          applyEffects(frames);
          // Refreshes this source so the effects of one removal are reflected before the next
          // root's update is built.
          getUpdate(accessTransformedVersionedForest().getVersion()); // sync for effects
          recordEffects(0, null, 0, 0, null, frames);
        }
      }
    }

    /**
     * Root 0 is always allowed as a parent; any other parent row whose item is a generator is
     * rejected.
     */
    private void checkUnderIsNotGenerator(long under, long rowId) throws StructureException {
      if (under > 0 && "com.almworks.jira.structure:type-generator".equals(getRow(under).getItemId().getItemType())) {
        throw StructureError.INVALID_PARAMETER.forRow(rowId).withLocalizedMessage("s.ext.gen.block.under-generator");
      }
    }

    /**
     * Generator rows in the list, and the originals they were copied from, are kept. A row is
     * dropped if it, or any row in its chain of originals, was created by one of them. For
     * example, from [g, r] where generator g created r, only g is kept.
     */
    private LongList removeRowsCreatedByGenerators(LongList rowIds) {
      LongOpenHashSet genRowIds = null;
      for (LongIterator it : rowIds) {
        long rowId = it.value();
        if (CoreIdentities.isGenerator(getRow(rowId).getItemId())) {
          if (genRowIds == null)
            genRowIds = new LongOpenHashSet();
          for (; rowId != 0; rowId = TransientRow.getOriginalId(getRow(rowId))) {
            genRowIds.add(rowId);
          }
        }
      }
      if (genRowIds == null) {
        return rowIds;
      }
      LongArray result = new LongArray();
      for (LongIterator it : rowIds) {
        long rowId = it.value();
        if (genRowIds.contains(rowId)) {
          result.add(rowId);
          continue;
        }
        loop: {
          for (; rowId != 0; rowId = TransientRow.getOriginalId(getRow(rowId))) {
            StructureRow row = getRow(rowId);
            if (genRowIds.contains(TransientRow.getCreatorId(row))) {
              break loop;
            }
          }
          result.add(it.value());
        }
      }
      return result;
    }

    /**
     * Keeps a row only if neither it nor any row in its chain of originals was seen earlier in the
     * list; for example, in [a, b] where b is a copy of a, b is dropped. A single row is returned
     * as is.
     */
    private LongList removeCopiesOfRows(LongList rowIds) {
      if (rowIds.size() == 1)
        return rowIds;
      LongOpenHashSet allRowIds = new LongOpenHashSet();
      LongArray result = new LongArray(rowIds.size());
      for (LongIterator it : rowIds) {
        loop: {
          for (long rowId = it.value(); rowId != 0; rowId = TransientRow.getOriginalId(getRow(rowId))) {
            if (!allRowIds.include(rowId)) {
              break loop;
            }
          }
          result.add(it.value());
        }
      }
      return result;
    }

    /**
     * Maps each fragment row to the row it was copied from; the assertion expects both to hold the
     * same item.
     */
    private LongObjMap<StructureRow> originalRows(ItemForest fragment, LongLongMap originalRowIds) {
      LongObjHppcOpenHashMap<StructureRow> result = new LongObjHppcOpenHashMap<StructureRow>(originalRowIds.size());
      for (LongIterator it : fragment.getForest().getRows()) {
        StructureRow row = fragment.getRow(it.value());
        StructureRow original = getRow(originalRowIds.get(it.value()));
        assert row.getItemId().equals(original.getItemId()) : row + " != " + original;
        result.put(it.value(), original);
      }
      return result;
    }

    private ItemForest rowSubtree(long rowId) {
      return new ContextBackedItemForest(currentForest().subtree(rowId), this);
    }

    /**
     * Returns the row's parent with its previous and next siblings; a missing sibling is given as
     * row 0.
     */
    private StructurePosition currentPosition(long rowId) {
      long parentId = currentForest().getParent(rowId);
      LongList siblings = currentForest().getChildren(parentId);
      int index = siblings.indexOf(rowId);
      return PositionImpl.position(getRow(parentId),
        getRow(index > 0 ? siblings.get(index - 1) : 0),
        getRow(index < siblings.size() - 1 ? siblings.get(index + 1) : 0));
    }

    /**
     * Confirmation is checked for every update before errors are checked for any, so the user is
     * asked to confirm before being told about a failure.
     */
    @NotNull
    private List<List<DriverFrame>> checkConfirmationAndErrors(List<DomainUpdate> updates) throws StructureException {
      List<List<DriverFrame>> frames = new ArrayList<List<DriverFrame>>(updates.size());
      for (DomainUpdate update : updates) {
        List<DriverFrame> f0 = updatePipeline(update);
        checkConfirmation(f0, update.getRow().getRowId());
        frames.add(f0);
      }
      Iterator<DomainUpdate> itu = updates.iterator();
      Iterator<List<DriverFrame>> itf = frames.iterator();
      while (itu.hasNext() && itf.hasNext()) {
        checkForErrors(itf.next(), itu.next().getRow().getRowId());
      }
      return frames;
    }

    /**
     * Builds the frames for one domain update and prunes them step by step. It checks permission,
     * collects drivers, gets and evaluates their options, settles yields and competing primaries,
     * and picks one option per frame. Finally it applies pattern rules between groupers, inserters
     * and sorters. The surviving frames must be non-empty; callers then check confirmation and
     * errors and apply their effects.
     */
    @NotNull
    private List<DriverFrame> updatePipeline(DomainUpdate update) throws StructureException, InteractionException {
      checkEditGeneratorsPermission(update);
      List<DriverFrame> frames = collectGenerators(update);
      removeTransformationSkeletonUpdaters(frames);
      collectUpdateOptions(frames);
      removeEmptyFrames1(frames);
      removeAllFramesAfterBlockingSubStructure(frames);
      evaluateOptions(frames);

      resolvePrimaryYields(frames);
      resolveSecondaryYields(frames);

      removeCompetingSkeletonUpdaters(frames);
      removeGeneratorsCompetingWithGroupers(frames);
      resolveConflict(frames);
      chooseOption(frames);
      removeEmptyFrames2(frames);

      groupChangeTrumpsNonHandlingInserters(frames);
      groupCopyTrumpsInserterCopy(frames);

      sorterHandlesReorderExclusively(frames);
      sorterHandlesOrderInsideGroups(frames);

      // "soft conflicts" need the above hard conflicts to be already resolved
      sorterDoesNotBlockMove(frames);
      sorterDoesNotBlockAddition(frames);

      assert !frames.isEmpty();
      return frames;
    }

    /**
     * Edits that carry generator rows into a structure need automation access for the current
     * user.
     */
    private void checkEditGeneratorsPermission(DomainUpdate update) throws StructureException {
      if (GeneratorImplUtil.hasGenerators(update.getFragment())) {
        Long structureId = myForestSpec.getStructureId();
        if (structureId != null && !myStructureManager.isAutomationAccessAllowed(structureId, StructureAuth.getUser())) {
          throw StructureError.PERMISSION_DENIED.forItem(CoreIdentities.structure(structureId))
            .forRow(update.getRow().getRowId())
            .withLocalizedMessage("s.item.edit.error.no-edit-generators-perm", structureId);
        }
      }
    }

    /**
     * Generators are found through the provenance of the edited row and of the target parent and
     * siblings, and among the target parent's children; SSD cycles are skipped. Drivers run in
     * reversed order. After a grouper, the update and forest are converted back to original row
     * ids for the drivers that follow. A skeleton updater for the current source is always
     * appended last.
     */
    private List<DriverFrame> collectGenerators(DomainUpdate update) {
      LongArray genIds = new LongArray();
      addFromProvenance(update.getRow(), genIds);
      StructurePosition posTo = update.getPositionTo();
      if (posTo != null) {
        addFromProvenance(posTo.getUnder(), genIds);
        addFromChildren(posTo.getUnder(), genIds);
        addFromProvenance(posTo.getAfter(), genIds);
        addFromProvenance(posTo.getBefore(), genIds);
      }
      final Set<Long> ssdCycles = SSD_CYCLES.get();
      List<GeneratorDriver<?>> drivers = new ArrayList<GeneratorDriver<?>>();
      for (WritableLongListIterator it = genIds.iterator(); it.hasNext();) {
        long genId = it.nextValue();
        if (ssdCycles == null || !ssdCycles.contains(genId)) {
          GeneratorDriver<?> driver = getGenerator(genId);
          if (driver != null)
            drivers.add(driver);
        }
      }
      Collections.sort(drivers, REVERSED_ORDER);

      Forest currentForest = topGfs().accessTransformedVersionedForest().getForest();
      List<DriverFrame> result = new ArrayList<DriverFrame>();
      for (GeneratorDriver<?> driver : drivers) {
        List<DriverFrame> frames = createFrames(driver, currentForest, update);
        for (DriverFrame f : frames)
          f.replacingGeneratorId = driver.getRowId();
        result.addAll(frames);
        if (driver instanceof GrouperDriver) {
          OriginalIdConverter converter = new OriginalIdConverter(driver.getRowId(), 0, this);
          update = update.accept(converter);
          currentForest = converter.convertForest(currentForest);
        }
      }

      // The skeleton updater takes the current driver's row id, or 0 at top level.
      SkeletonUpdater driver = new SkeletonUpdater(topGfs().accessSkeleton(), topGfs().describeSkeleton());
      driver.setRowId(topGenId());
      result.add(new DriverFrame(driver, topGfs(), currentForest, update));

      return result;
    }

    /**
     * A non-substructure driver gives one frame. A substructure that blocks, offers neither
     * primary nor secondary, is disabled, has a non-transforming source, or refuses the edit gives
     * one frame with those options preset. Otherwise its frame is replaced by the frames of the
     * generators inside it, collected in its own source with the update converted to its rows.
     */
    private List<DriverFrame> createFrames(GeneratorDriver<?> driver, Forest currentForest, DomainUpdate update) {
      DriverFrame frame = new DriverFrame(driver, topGfs(), currentForest, update);
      if (!(driver instanceof SubStructureDriver))
        return ImmutableList.of(frame);

      SubStructureDriver ssd = (SubStructureDriver) driver;
      final UpdateOptions options = ssd.getUpdateOptions(update, this);
      if (options.blockReason != null || (options.primary == null && options.secondary == null)) {
        frame.options = options;
        return ImmutableList.of(frame);
      }
      
      if (ssd.isUpdateHandlingDisabled()) {
        frame.options = UpdateOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
        return ImmutableList.of(frame);
      }
      ForestSource source = ssd.getCurrentForestSource();
      if (!(source instanceof TransformingForestSource)) {
        frame.options = UpdateOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.not-editable"));
        return ImmutableList.of(frame);
      }
      String error = ssd.checkEditable(update);
      if (error != null) {
        frame.options = UpdateOptions.block(error);
        return ImmutableList.of(frame);
      }
      TransformingForestSource gfs = (TransformingForestSource) source;

      return withFrame(new DriverFrame(ssd, gfs, gfs.accessTransformedVersionedForest().getForest(), null), new Supplier<List<DriverFrame>>() {
        @Override
        public List<DriverFrame> get() {
          // The primary option is preferred over the secondary as the update passed into the
          // substructure.
          return collectGenerators((options.primary != null ? options.primary : options.secondary).accept(
            new OriginalIdConverter(ssd.getRowId(), ssd.getRootId(), UpdateContext.this)));
        }
      });
    }

    /**
     * Walks provenance from the newest generator back and stops at 0 or at a generator not in the
     * skeleton; ids are added once. For provenance [0, 5, 9], 9 and then 5 are added.
     */
    private void addFromProvenance(StructureRow row, LongArray genIds) {
      if (row.getRowId() > 0) {
        LongList pv = getProvenance(row.getRowId());
        for (int i = pv.size() - 1; i >= 0; i--) {
          long genId = pv.get(i);
          if (genId == 0 || !currentSkeleton().containsRow(genId)) {
            break;
          }
          if (!genIds.contains(genId)) {
            genIds.add(genId);
          }
        }
      }
    }

    private void addFromChildren(StructureRow row, LongArray genIds) {
      LongList children = currentSkeleton().getChildren(row.getRowId());
      for (LongIterator it : children) {
        if (getGenerator(it.value()) != null && !genIds.contains(it.value())) {
          genIds.add(it.value());
        }
      }
    }

    /**
     * Among skeleton updaters whose row's item id is transient per IdPartitioning, only the first
     * in frame order is kept; once one is kept, the top-level updater with id 0 is dropped too.
     */
    private void removeTransformationSkeletonUpdaters(List<DriverFrame> frames) {
      GeneratorDriver deepest = null;
      for (Iterator<DriverFrame> it = frames.iterator(); it.hasNext();) {
        GeneratorDriver driver = it.next().driver;
        if (!(driver instanceof SkeletonUpdater)) {
          continue;
        }
        long rowId = driver.getRowId();
        long genId = rowId == 0 ? 0 : getRow(rowId).getItemId().getLongId();
        if (IdPartitioning.isTransientId(genId)) {
          if (deepest == null) {
            deepest = driver;
          } else {
            it.remove();
          }
        } else if (genId == 0 && deepest != null) {
          it.remove();
        }
      }
    }

    private void collectUpdateOptions(List<DriverFrame> frames) {
      // Frames with preset options, from substructures, are not asked again and keep null primary,
      // secondary and optional.
      for (final DriverFrame frame : frames) {
        if (frame.options != null)
          continue;
        frame.options = withFrame(frame, new Supplier<UpdateOptions>() {
          @Override
          public UpdateOptions get() {
            return frame.driver.getUpdateOptions(frame.update, UpdateContext.this);
          }
        });
        frame.primary = DriverOption.of(frame.options.primary);
        frame.secondary = DriverOption.of(frame.options.secondary);
        frame.optional = DriverOption.of(frame.options.optional);
      } 
    }

    /**
     * A frame that neither blocks nor offers any option plays no part in the edit.
     */
    private void removeEmptyFrames1(List<DriverFrame> frames) {
      for (Iterator<DriverFrame> it = frames.iterator(); it.hasNext();) {
        UpdateOptions options = it.next().options;
        if (options.blockReason == null && options.primary == null && options.secondary == null
          && options.optional == null)
        {
          it.remove();
        }
      }
    }

    /**
     * A blocking substructure frame stays, so its reason is reported, but the frames after it are
     * dropped.
     */
    private void removeAllFramesAfterBlockingSubStructure(List<DriverFrame> frames) {
      for (int i = 0, n = frames.size(); i < n; i++) {
        DriverFrame frame = frames.get(i);
        if (frame.driver instanceof SubStructureDriver && frame.options.blockReason != null) {
          // delete all frames below the blocking substructure
          frames.subList(i + 1, n).clear();
          break;
        }
      }
    }

    /**
     * A blocked frame gets a synthetic BLOCKED option carrying its reason. A producer takes its
     * primary, else its secondary. A transformer also takes its optional option when the user
     * asked it to act with "<id>:Act", and gives up any option when told "<id>:Pass". Frames left
     * with no option are removed later.
     */
    private void chooseOption(List<DriverFrame> frames) {
      for (DriverFrame frame : frames) {
        if (frame.options.blockReason != null) {
          frame.chosen = new DriverOption(frame.update);
          frame.chosen.outcome = Outcome.BLOCKED;
          frame.chosen.outcomeExplanation = frame.options.blockReason;
        } else {
          if (frame.driver.isProducer()) {
            frame.chosen = frame.primary;
            if (frame.chosen == null)
              frame.chosen = frame.secondary;
          } else {
            frame.chosen = frame.primary;
            if (frame.chosen == null)
              frame.chosen = frame.secondary;
            if (frame.chosen == null && mustAct(frame.driver)) {
              frame.chosen = frame.optional;
            }
            if (frame.chosen != null && mustPass(frame.driver)) {
              frame.chosen = null;
            }
          }
        }
      }
    }

    private boolean mustAct(GeneratorDriver driver) {
      return StructureUtil.getSingleParameterBoolean(myParameters, driver.getRowId() + ":Act");
    }

    private boolean mustPass(GeneratorDriver driver) {
      return StructureUtil.getSingleParameterBoolean(myParameters, driver.getRowId() + ":Pass");
    }

    /**
     * If some primary yields while another primary is handled or some frame blocks, yielding
     * primaries are dropped, except the one the user picked as "0:PrimaryGenerator".
     */
    private void resolvePrimaryYields(List<DriverFrame> frames) {
      boolean yields = false;
      boolean handles = false;
      for (DriverFrame frame : frames) {
        if (frame.primary != null && frame.primary.yield) {
          yields = true;
          break;
        }
      }
      for (DriverFrame frame : frames) {
        if (frame.primary != null && frame.primary.outcome == Outcome.HANDLED || frame.options.blockReason != null) {
          handles = true;
          break;
        }
      }
      if (yields && handles) {
        Long primary = StructureUtil.getSingleParameterLong(myParameters, "0:PrimaryGenerator");
        for (DriverFrame frame : frames) {
          if (frame.primary != null && frame.primary.yield && (primary == null || frame.driver.getRowId() != primary))
            frame.primary = null;
        }
      }
    }

    /**
     * A single frame yielding on its secondary option takes the edit away from every other frame's
     * primary; several yielding frames leave all options as they are.
     */
    private void resolveSecondaryYields(List<DriverFrame> frames) {
      DriverFrame winner = null;
      for (DriverFrame frame : frames) {
        if (frame.secondary != null && frame.secondary.yield) {
          if (winner != null)
            // multiple yields: leave the options as they are
            return;
          winner = frame;
        }
      }
      if (winner != null) {
        for (DriverFrame frame : frames) {
          if (frame != winner)
            frame.primary = null;
        }
      }
    }

    /**
     * Unless "0:StaticCanCompete" is set, a skeleton updater's primary is dropped whenever an
     * inserter also offers a primary.
     */
    private void removeCompetingSkeletonUpdaters(List<DriverFrame> frames) {
      if (StructureUtil.getSingleParameterBoolean(myParameters, "0:StaticCanCompete")) {
        return;
      }
      boolean skeletons = false;
      boolean contenders = false;
      for (DriverFrame frame : frames) {
        if (frame.primary == null)
          continue;
        if (frame.driver instanceof SkeletonUpdater)
          skeletons = true;
        else if (frame.driver instanceof InserterDriver)
          contenders = true;
        if (skeletons && contenders)
          break;
      }
      if (skeletons && contenders) {
        for (DriverFrame frame : frames) {
          if (frame.primary != null && frame.driver instanceof SkeletonUpdater)
            frame.primary = null;
        }
      }
    }

    /**
     * A grouper's primary wins over every non-grouper primary.
     */
    private void removeGeneratorsCompetingWithGroupers(List<DriverFrame> frames) {
      boolean groupers = false;
      for (DriverFrame frame : frames) {
        if (frame.primary != null && frame.driver instanceof GrouperDriver) {
          groupers = true;
          break;
        }
      }
      if (groupers) {
        for (DriverFrame frame : frames) {
          if (frame.primary != null && !(frame.driver instanceof GrouperDriver))
            frame.primary = null;
        }
      }
    }

    /**
     * Each remaining primary is marked as in conflict. A single contender wins automatically.
     * Several need a "0:PrimaryGenerator" choice; the chosen frame wins and the others lose their
     * primary. Without a matching choice all stay in conflict, and checkForErrors then asks the
     * user.
     */
    private void resolveConflict(List<DriverFrame> frames) {
      List<DriverFrame> contenders = new ArrayList<DriverFrame>();
      for (DriverFrame frame : frames) {
        if (frame.primary != null) {
          frame.conflict = true;
          contenders.add(frame);
        }
      }
      if (contenders.isEmpty())
        return;
      if (contenders.size() == 1) {
        contenders.get(0).conflict = false; // if there's only one option, then solve the conflict automatically
        myReplacingGeneratorId = contenders.get(0).replacingGeneratorId;
        return;
      }
      Long primary = StructureUtil.getSingleParameterLong(myParameters, "0:PrimaryGenerator");
      if (primary == null)
        return;
      boolean resolved = false;
      for (DriverFrame frame : contenders) {
        if (frame.driver.getRowId() == primary) {
          frame.conflict = false;
          myReplacingGeneratorId = frame.replacingGeneratorId;
          resolved = true;
          break;
        }
      }
      if (!resolved)
        return;
      for (DriverFrame frame : contenders) {
        if (frame.conflict) {
          frame.primary = null;
          frame.conflict = false;
        }
      }
    }

    /**
     * Each option is evaluated at most once, inside its frame, so the driver sees the frame's
     * forest and source.
     */
    private void evaluateOptions(List<DriverFrame> frames) throws StructureException {
      for (final DriverFrame frame : frames) {
        withFrame(frame, new Supplier<Void>() {
          @Override
          public Void get() {
            evaluateOption(frame.driver, frame.primary);
            evaluateOption(frame.driver, frame.secondary);
            evaluateOption(frame.driver, frame.optional);
            return null;
          }
        });
      } 
    }

    /**
     * Clears the callback state, lets the driver handle the update, and stores what the callbacks
     * recorded into the option.
     */
    private void evaluateOption(GeneratorDriver driver, DriverOption option) {
      if (option != null && option.outcome == null) {
        myOutcome = Outcome.NONE;
        myOutcomeExplanation = null;
        myEffects.clear();
        myYield = false;
        driver.handleDomainUpdate(option.update, this);
        option.outcome = myOutcome;
        option.outcomeExplanation = myOutcomeExplanation;
        option.effects = new ArrayList<Effects>(myEffects);
        option.yield = myYield;
      }
    }

    /**
     * Frames without a chosen option, or whose option produced no outcome, do not take part
     * further.
     */
    private void removeEmptyFrames2(List<DriverFrame> frames) {
      for (Iterator<DriverFrame> it = frames.iterator(); it.hasNext();) {
        DriverFrame frame = it.next();
        if (frame.chosen == null || frame.chosen.outcome == Outcome.NONE) {
          it.remove();
        }
      }
    }

    /**
     * Frames are encoded as driver, update and outcome letters for match. When a handled grouper
     * move is followed by an inserter move or reorder that was not handled, the inserter frame is
     * dropped, and all conflicting frames go too if it was in conflict. Otherwise an inserter
     * remove-then-add after the grouper is dropped unless both halves were handled.
     */
    private void groupChangeTrumpsNonHandlingInserters(List<DriverFrame> frames) {
      // GMH IRN IAN -> remove inserters, in conflict GMH IRH IRN IAN -> GMH IRH
      // GMH IMN -> remove inserters, in conflict GMH IOH IMN IMN -> GMH IOH 
      int[] match = match(frames, "GMH", "I[MO][NB]");
      if (match != null) {
        final DriverFrame inserter = frames.remove(match[1]);
        if (inserter.conflict) {
          for (Iterator<DriverFrame> it = frames.iterator(); it.hasNext();) {
            if (it.next().conflict)
              it.remove();
          }
        }
        return;
      }
      match = match(frames, "GMH", "IR[HNB]", "IA[HNB]");
      if (match != null) {
        DriverFrame remFrame = frames.get(match[1]);
        DriverFrame addFrame = frames.get(match[2]);
        if (remFrame.chosen.outcome != Outcome.HANDLED || addFrame.chosen.outcome != Outcome.HANDLED) {
          frames.remove(match[2]);
          frames.remove(match[1]);
        }
      }
    }

    /**
     * Repeats until no match, dropping every inserter copy that follows a handled grouper copy.
     */
    private void groupCopyTrumpsInserterCopy(List<DriverFrame> frames) {
      retainFirst(frames, "GCH", "IC[HNB]");
    }

    /**
     * A handled sorter reorder is the only thing done: every frame after it is dropped.
     */
    private void sorterHandlesReorderExclusively(List<DriverFrame> frames) {
      int[] match = match(frames, "SOH");
      if (match != null) {
        for (int i = frames.size() - 1; i > match[0]; --i)
          frames.remove(i);
      }
    }

    /**
     * A sorter move or reorder next to a handled grouper move, in either order, drops the
     * producers after the later of the two.
     */
    private void sorterHandlesOrderInsideGroups(List<DriverFrame> frames) {
      int[] match = match(frames, "S[MO][HNB]", "GMH");
      if (match != null) {
        removeProducersAfter(match[1], frames);
      }

      match = match(frames, "GMH", "S[MO][HNB]");
      if (match != null) {
        removeProducersAfter(match[1], frames);
      }
    }

    private void removeProducersAfter(int index, List<DriverFrame> frames) {
      for (int i = frames.size() - 1; i > index; --i) {
        if (frames.get(i).driver.isProducer())
          frames.remove(i);
      }
    }

    /**
     * A sorter that could not handle or blocked an add or move is dropped when an inserter,
     * extender or grouper moves the rows. A sorter that could not handle a reorder is dropped when
     * a grouper moves. Both apply also when an inserter or extender removes and adds the rows.
     */
    private void sorterDoesNotBlockMove(List<DriverFrame> frames) {
      removeIf(frames, "S[AM][NB]", "[IEG]M[HNB]");
      removeIf(frames, "SO[NB]", "GM[HNB]");

      // resolve inserter conflict
      removeIf(frames, "S[AM][NB]", "[IE]R[HNB]", "[IE]A[HNB]");
      removeIf(frames, "S[AM][NB]", "[IE]A[HNB]", "[IE]R[HNB]");
    }

    /**
     * A sorter that could not handle or blocked an add or copy is dropped when an inserter or
     * extender adds or copies the rows.
     */
    private void sorterDoesNotBlockAddition(List<DriverFrame> frames) {
      removeIf(frames, "S[AC][NB]", "[IE][AC][HNB]"); 
    }

    /**
     * The condition is tested once; then every frame matching the remove pattern is removed, one
     * at a time.
     */
    private void removeIf(List<DriverFrame> frames, String remove, String... ifPresent) {
      if (match(frames, ifPresent) != null) {
        int[] match;
        while ((match = match(frames, remove)) != null)
          frames.remove(match[0]);
      }
    }

    /**
     * Each round keeps the first matched frame and removes the others, from the back so indices
     * stay valid.
     */
    private void retainFirst(List<DriverFrame> frames, String... patterns) {
      for (;;) {
        int[] match = match(frames, patterns);
        if (match == null)
          break;
        for (int i = match.length - 1; i > 0; --i)
          frames.remove(match[i]);
      }
    }

    /**
     * Encodes each frame as its index plus driver, update and outcome letters, and matches the
     * patterns in order, allowing any frames between them. It returns the indices of the matched
     * frames, or null. For example, frames grouper move handled, sorter reorder not handled and
     * inserter move not handled encode as "0GMH1SON2IMN"; the patterns "GMH", "I[MO][NB]" then
     * give [0, 2].
     */
    private int[] match(List<DriverFrame> frames, String... patterns) {
      // D - driver type: InserterDriver, ExtenderDriver, GrouperDriver, SorterDriver, FilterDriver
      // U - update type: Add, Copy, Move, Remove
      // O - outcome: Handled, CantHandle, Blocked
      StringBuilder sb = new StringBuilder();
      int index = 0;
      for (DriverFrame frame : frames) {
        sb.append(index++).append(getDriverChar(frame)).append(getUpdateChar(frame)).append(getOutcomeChar(frame));
      }
      String sequence = sb.toString();
      sb.setLength(0);
      for (String pattern : patterns) {
        if (sb.length() > 0)
          sb.append("(?:\\d+[IEGSF][ACMOR][HNBZ])*");
        sb.append("(?:(\\d+)").append(pattern).append(')');
      }
      Matcher matcher = Pattern.compile(sb.toString()).matcher(sequence);
      if (matcher.find()) {
        int[] result = new int[matcher.groupCount()];
        for (int i = 0; i < matcher.groupCount(); i++)
          result[i] = Integer.parseInt(matcher.group(i + 1));
        return result;
      }
      return null;
    }

    /**
     * Skeleton updaters count as inserters; any driver kind not listed throws
     * IllegalArgumentException.
     */
    private char getDriverChar(DriverFrame frame) {
      if (frame.driver instanceof InserterDriver || frame.driver instanceof SkeletonUpdater) {
        return 'I';
      } else if (frame.driver instanceof ExtenderDriver) {
        return 'E';
      } else if (frame.driver instanceof GrouperDriver) {
        return 'G';
      } else if (frame.driver instanceof SorterDriver) {
        return 'S';
      } else if (frame.driver instanceof FilterDriver) {
        return 'F';
      } else {
        throw new IllegalArgumentException(frame.driver.toString());
      }
    }

    private char getUpdateChar(DriverFrame frame) {
      return frame.chosen.update.accept(new DomainUpdate.Visitor<Character>() {
        @Override
        public Character visit(@NotNull DomainUpdate.Add add) {
          return 'A';
        }

        @Override
        public Character visit(@NotNull DomainUpdate.Copy copy) {
          return 'C';
        }

        @Override
        public Character visit(@NotNull DomainUpdate.Move move) {
          // A move under the same parent is encoded as a reorder, 'O'.
          if (move.getPositionFrom().getUnder().getRowId() == move.getPositionTo().getUnder().getRowId())
            return 'O';
          else
            return 'M';
        }

        @Override
        public Character visit(@NotNull DomainUpdate.Remove remove) {
          return 'R';
        }
      });
    }

    private char getOutcomeChar(DriverFrame frame) {
      switch (frame.chosen.outcome) {
      case HANDLED:
        return 'H';
      case CANT_HANDLE:
        return 'N';
      case BLOCKED:
        return 'B';
      case NONE:
        return 'Z';
      default:
        throw new IllegalArgumentException(String.valueOf(frame.chosen.outcome));
      }
    }
    
    /**
     * Any unresolved conflict turns into a question or an error; otherwise the first frame whose
     * chosen outcome is not HANDLED fails the edit with its explanation.
     */
    private void checkForErrors(List<DriverFrame> frames, long rowId) throws StructureException, InteractionException {
      for (DriverFrame frame : frames) {
        if (frame.conflict) {
          throwNoPrimaryGenerator(rowId, frames);
        }
      }
      for (DriverFrame frame : frames) {
        if (frame.chosen.outcome != Outcome.HANDLED) {
          throw StructureError.INVALID_PARAMETER.forRow(rowId).withMessage(getErrorMessage(frame));
        }
      }
    }

    /**
     * Offers the user each conflicting frame that handled the edit. A frame is not offered when
     * some other frame's secondary option was not handled, and that failure's explanation is kept
     * instead. With nothing to offer, the first failure explanation, or a generic message, becomes
     * an error; otherwise a "0:PrimaryGenerator" question is raised.
     */
    private void throwNoPrimaryGenerator(long rowId, List<DriverFrame> frames) throws StructureException, InteractionException {
      List<InteractionParameterValue> options = new ArrayList<InteractionParameterValue>();
      String failureExplanation = null;
      loop:
      for (DriverFrame frame : frames) {
        if (!frame.conflict)
          continue;
        if (frame.chosen.outcome == Outcome.HANDLED) {
          for (DriverFrame other : frames) {
            if (other != frame && other.secondary != null && other.secondary.outcome != Outcome.HANDLED) {
              if (failureExplanation == null)
                failureExplanation = other.secondary.outcomeExplanation;
              continue loop;
            }
          }
          options.add(new InteractionParameterValue(frame.driver.getRowId(), frame.driver.getIconHtml(), frame.chosen.outcomeExplanation, true));
        } else if (frame.chosen.outcome == Outcome.BLOCKED) {
          if (failureExplanation == null)
            failureExplanation = frame.chosen.outcomeExplanation;
        }
      }
      if (options.isEmpty()) {
        if (failureExplanation == null)
          failureExplanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-options");
        throw StructureError.INVALID_PARAMETER.forRow(rowId).withMessage(failureExplanation);
      }
      throw new InteractionException(Collections.singletonList(
        new InteractionParameter(rowId, "0:PrimaryGenerator", StructureUtil.getTextInCurrentUserLocale("s.ext.gen.conflict.message"), options)));
    }

    /**
     * Uses the driver's own explanation, or a generic message naming the generator's label.
     */
    private String getErrorMessage(DriverFrame frame) {
      GeneratorDescriptor descriptor = frame.driver.getDescriptor();
      String genLabel = descriptor != null ? descriptor.getLabel() : null;
      return StructureUtil.nnv(frame.chosen.outcomeExplanation,
        StructureUtil.getTextInCurrentUserLocale("s.w.error.gen-canthandle", genLabel));
    }

    /**
     * Uses the first handled item-based driver: an extender, sorter or inserter counts all
     * affected rows, while a grouper counts roots and the search continues. For example, moving 3
     * roots with 10 rows handled by a grouper asks about 3; handled by an inserter, it asks about
     * 10.
     */
    private void checkConfirmation(List<DriverFrame> frames, long rowId) throws InteractionException {
      if (myAffectedRows < CONFIRMATION_LIMIT)
        return;
      if (StructureUtil.getSingleParameterBoolean(myParameters, "0:Confirm"))
        return;

      int affected = 0;
      for (DriverFrame frame : frames) {
        GeneratorDriver driver = frame.driver;
        if (frame.chosen.outcome != Outcome.HANDLED || !isItemBased(driver))
          continue;
        if (driver instanceof ExtenderDriver || driver instanceof SorterDriver || driver instanceof InserterDriver) {
          affected = myAffectedRows;
          break;
        } else {
          assert driver instanceof GrouperDriver;
          affected = myAffectedRoots;
        }
      }
      if (affected >= CONFIRMATION_LIMIT) {
        throw new InteractionException(Collections.singletonList(new InteractionParameter(
          rowId, "0:Confirm", StructureUtil.getTextInCurrentUserLocale("s.ext.gen.confirm.message", affected),
          Collections.singletonList(new InteractionParameterValue(true, null,
            StructureUtil.getTextInCurrentUserLocale("s.ext.gen.confirm.confirm"), true)))));
      }
    }

    /**
     * Skeleton updaters and manual sorters do not count as item-based; this also sets the external
     * flag of recorded effect pairs.
     */
    private boolean isItemBased(GeneratorDriver<?> driver) {
      return !(driver instanceof SkeletonUpdater) &&
        !(driver instanceof ManualSorterDriver);
    }
    
    private boolean isDryRun() {
      return StructureUtil.getSingleParameterBoolean(myParameters, "dryRun");
    }

    /**
     * Runs the chosen option's effects of every frame in order; failures are stored on each
     * Effects instead of stopping the rest.
     */
    private void applyEffects(List<DriverFrame> frames) {
      for (DriverFrame frame : frames) {
        for (Effects effects : frame.chosen.effects) {
          applyEffects(effects);
        }
      }
    }
    
    /**
     * StructureExceptions are kept as they are; any other exception or linkage error from plugin
     * code is wrapped as an internal error.
     */
    private void applyEffects(Effects effects) {
      try {
        effects.immediate.run();
      } catch (StructureException e) {
        effects.exception = e;
      } catch (Exception | LinkageError e) {
        // avoid plugin to produce uninterpretable exceptions
        effects.exception = StructureError.INTERNAL_ERROR.causedBy(e).withMessage(e.getLocalizedMessage());
      }
    }

    /**
     * Wraps the id as a RowsToReplace with no forest, used as the LongToLong that gives the
     * replacing generator; null stays null, so no replacements are collected.
     */
    @Nullable
    private LongToLong returnConst(@Nullable final Long value) {
      return value == null ? null : new RowsToReplace(null, null, 0, value, null);
    }

    /**
     * Refreshes this source with reuse of the moved row and, when a replacing generator and rows
     * are given, matches each old fragment row to a new row holding the same item. The new rows
     * are all rows added after a total update, or those in Add changes of an incremental one. An
     * empty update returns null. A match needs the same semantics and the generator in provenance,
     * first under the same parent, then anywhere for rows left.
     */
    @Contract("null, _, _, _ -> null; _, null, _, _ -> null")
    private LongLongHppcOpenHashMap collectRowIdReplacements(ItemForest rowsToReplace, final LongToLong replacingGenerator,
      StructureRow under, long movedRow)
    {
      // Parents and present rows are captured before the refresh, since the refresh changes the
      // transformed forest.
      LongLongHppcOpenHashMap oldParentMap = null;
      LongList oldRows = null;
      if (replacingGenerator != null && rowsToReplace != null) {
        oldParentMap = getParentMap(null, rowsToReplace.getForest(), under.getRowId());
        oldRows = accessTransformedVersionedForest().getForest().getRows();
      }
      final VersionedForestUpdate vfu = getUpdate(accessTransformedVersionedForest().getVersion(), GenerationParameters.reuse(movedRow));
      if (replacingGenerator != null && rowsToReplace != null) {
        if (vfu.isEmptyUpdate())
          return null;
        LongLongHppcOpenHashMap newParentMap;
        if (vfu.isTotalUpdate()) {
          newParentMap = getParentMap(null, accessTransformedVersionedForest().getForest(), 0);
          newParentMap.removeAll(oldRows);
        } else {
          newParentMap = getParentMap(vfu.asIncremental());
        }
        LongList latestRows = accessTransformedVersionedForest().getForest().getRows();
        LongArray newRows = LongCollections.collectElements(latestRows, newParentMap.keySet(), new LongArray());
        LongLongHppcOpenHashMap replacements = new LongLongHppcOpenHashMap();
        LongSet presentRows = LongOpenHashSet.createFrom(latestRows);
        collectRowIdReplacements(replacements, rowsToReplace, replacingGenerator, presentRows, 0, oldParentMap, newRows, newParentMap, true);
        if (!oldParentMap.isEmpty())
          // rows left unmatched: retry without requiring the same parent
          collectRowIdReplacements(replacements, rowsToReplace, replacingGenerator, presentRows, 0, oldParentMap, newRows, newParentMap, false);
        return replacements;
      }
      return null;     
    }

    /**
     * Records each row's parent, with roots mapped to rootId; a given map is filled in place.
     */
    private LongLongHppcOpenHashMap getParentMap(LongLongHppcOpenHashMap map, Forest forest, final long rootId) {
      final LongLongHppcOpenHashMap result = map == null ? new LongLongHppcOpenHashMap() : map;
      forest.scanDownwards(new ForestScanner() {
        @Override
        public void acceptRow(@NotNull ForestScanControl control, long row) {
          long parent = control.getParent();
          result.put(row, parent == 0 ? rootId : parent);
        }
      });
      return result;
    }

    /**
     * Only rows from Add changes count as new, each mapped to its parent within the change.
     */
    private LongLongHppcOpenHashMap getParentMap(VersionedForestUpdate.Incremental vfu) {
      LongLongHppcOpenHashMap result = new LongLongHppcOpenHashMap();
      for (ForestChange change : vfu.getUpdates()) {
        if (change instanceof ForestChange.Add) {
          ForestChange.Add add = (ForestChange.Add) change;
          getParentMap(result, add.getAddedForest(), add.getUnder());
        }
      }
      return result;
    }

    /**
     * Matches the children of rootId in the old fragment and recurses into each matched row's
     * children. Rows still present, or no longer in oldParents, are skipped. A parent that was
     * itself replaced is compared by its new id. Each new row is consumed by its first match, and
     * matched rows leave both parent maps, which is how the second, non-strict pass sees only
     * leftovers.
     */
    private void collectRowIdReplacements(LongLongHppcOpenHashMap replacements, ItemForest rowsToReplace, LongToLong replacingGenerator,
      LongSet presentRows, long rootId, LongLongHppcOpenHashMap oldParents, LongArray newRows, LongLongHppcOpenHashMap newParents, boolean strictParent)
    {
      for (LongIterator it0 : rowsToReplace.getForest().getChildren(rootId)) {
        if (presentRows.contains(it0.value()))
          continue;
        StructureRow row0 = rowsToReplace.getRow(it0.value());
        if (!oldParents.containsKey(it0.value())) {
          // old row beyond root
          continue;
        }
        long oldParent = oldParents.lget();
        if (replacements.containsKey(oldParent)) {
          oldParent = replacements.lget();
        }
        StructureRow replacement = null;
        long replacingGeneratorId = replacingGenerator.invoke(it0.value());
        for (WritableLongListIterator it1 = newRows.iterator(); it1.hasNext();) {
          StructureRow row1 = getRow(it1.nextValue());
          if (row0.getItemId().equals(row1.getItemId())
            && row0.getSemantics() == row1.getSemantics()
            && accessProvenance(row1.getRowId()).contains(replacingGeneratorId)
            && (!strictParent || oldParent == newParents.get(row1.getRowId())))
          {
            replacement = row1;
            it1.remove();
            break;
          }
        }
        if (replacement != null) {
          replacements.put(row0.getRowId(), replacement.getRowId());
          oldParents.remove(row0.getRowId());
          newParents.remove(replacement.getRowId());
          collectRowIdReplacements(replacements, rowsToReplace, replacingGenerator, presentRows, it0.value(),
            oldParents, newRows, newParents, true);
        }
      }
    }

    /**
     * For copies, rows not already replaced are mapped back to their original row when that row is
     * still in the forest; the map is created only when needed.
     */
    private LongLongHppcOpenHashMap collectOriginalRowIdsAsReplacements(LongLongHppcOpenHashMap replacements,
      ItemForest rowsToReplace, LongLongMap originalRows)
    {
      for (LongIterator it : rowsToReplace.getForest().getRows()) {
        if (myRowIdReplacements != null && myRowIdReplacements.containsKey(it.value())
          || (replacements != null && replacements.containsKey(it.value())))
          // don't replace if it was already replaced in another way
          continue;
        long originalRowId = originalRows.get(it.value());
        if (originalRowId != 0 && accessTransformedVersionedForest().getForest().containsRow(originalRowId)) {
          if (replacements == null)
            replacements = new LongLongHppcOpenHashMap();
          replacements.put(it.value(), originalRowId);
        }
      }
      return replacements;
    }

    /**
     * Successful effects become undo/redo pairs and failed ones become problems. With a moved
     * fragment and replacements, redo data holds the fragment, its replacements, the target parent
     * and the winning generator. Undo data holds the fragment with new ids, the inverted map, the
     * old parent and each row's creator. The batch is stored with the spec and current forest
     * version.
     */
    private void recordEffects(long movedRow, ItemForest rowsToReplace, long redoReplaceUnder, long undoReplaceUnder,
      LongLongHppcOpenHashMap replacements, List<DriverFrame> frames)
    {
      List<EffectPair> pairs = new ArrayList<EffectPair>(frames.size());
      List<AppliedEffect> applied = new ArrayList<AppliedEffect>(frames.size());
      for (DriverFrame frame : frames) {
        for (Effects e : frame.chosen.effects) {
          if (e.exception == null) {
            pairs.add(e.pair);
            applied.add(new AppliedEffectImpl(e.pair.generatorRowId, e.pair.external, e.explanation, e.pair.inverse != null));
          } else {
            myEffectProblems.add(new EffectProblemImpl(e.pair.generatorRowId, e.exception.getLocalizedMessage()));
          }
        }
      }
      RowsToReplace redoReplace = null;
      RowsToReplace undoReplace = null;
      if (rowsToReplace != null && replacements != null) {
        redoReplace = new RowsToReplace(rowsToReplace.getForest(), replacements, redoReplaceUnder, myReplacingGeneratorId, null);
        LongLongHppcOpenHashMap creators = new LongLongHppcOpenHashMap(rowsToReplace.getForest().size());
        for (LongIterator it : rowsToReplace.getForest().getRows()) {
          long rowId = replacements.containsKey(it.value()) ? replacements.lget() : it.value();
          creators.put(rowId, TransientRow.getCreatorId(rowsToReplace.getRow(it.value())));
        }
        undoReplace = new RowsToReplace(replaceRows(rowsToReplace.getForest(), replacements), inverse(replacements), undoReplaceUnder, 0, creators);
      }
      long batchId = myEffectService.recordBatch(new EffectBatch(myForestSpec, accessTransformedVersionedForest().getVersion(),
        movedRow, redoReplace, undoReplace, pairs));
      myAppliedEffects.add(new AppliedEffectBatchImpl(batchId, applied));
    }

    /**
     * If two keys share a value, the key iterated last wins.
     */
    private LongLongHppcOpenHashMap inverse(LongLongMap map) {
      LongLongHppcOpenHashMap result = new LongLongHppcOpenHashMap(map.size());
      for (LongLongIterator it : map) {
        result.put(it.right(), it.left());
      }
      return result;
    }

    /**
     * Keeps the depths and substitutes row ids, so the shape is unchanged.
     */
    private ArrayForest replaceRows(Forest forest, LongLongHppcOpenHashMap map) {
      LongArray rows = new LongArray(forest.size());
      for (LongIterator it : forest.getRows()) {
        rows.add(map.containsKey(it.value()) ? map.lget() : it.value());
      }
      return new ArrayForest(rows, new IntArray(forest.getDepths()), true);
    }

    /**
     * Rewrites only keys; a null map stays null.
     */
    private LongLongHppcOpenHashMap replaceKeys(LongLongMap map, LongLongHppcOpenHashMap update) {
      if (map == null)
        return null;
      LongLongHppcOpenHashMap result = new LongLongHppcOpenHashMap(map.size());
      for (LongLongIterator it : map) {
        result.put(update.containsKey(it.left()) ? update.lget() : it.left(), it.right());
      }
      return result;
    }

    /**
     * Restores the previous frame even when code throws, so nested frames unwind correctly.
     */
    private <T> T withFrame(DriverFrame frame, Supplier<T> code) {
      DriverFrame oldFrame = myTopFrame;
      try {
        myTopFrame = frame;
        return code.get();
      } finally {
        myTopFrame = oldFrame;
      }
    }

    @Override
    LongList accessProvenance(long rowId) throws MissingRowException {
      return topGfs().accessProvenance(rowId);
    }

    @Override
    public Forest currentForest() {
      return myTopFrame == null ? accessTransformedVersionedForest().getForest() : myTopFrame.currentForest;
    }

    @Override
    public Forest currentSkeleton() {
      return topGfs().accessSkeletonVersionedForest().getForest();
    }

    @Override
    public boolean isAttachedInserter(StructureRow row) {
      return topGfs().accessInserterAttachments().get(row.getRowId()) > 0;
    }

    private TransformingForestSource topGfs() {
      return myTopFrame == null ? GeneratingForestSource.this : myTopFrame.gfs;
    }

    @Override
    public Map<String, Object> parameters() {
      long topGenId = topGenId();
      return topGenId <= 0 ? ImmutableMap.<String, Object>of() : myPerDriverParameters.get(topGenId);
    }

    @Override
    public void block(String explanation) {
      myYield = false;
      myOutcome = Outcome.BLOCKED;
      myOutcomeExplanation = explanation;
    }

    @Override
    public void yield(String explanation) {
      if (myOutcome == Outcome.NONE)
        myYield = true;
      myOutcome = Outcome.BLOCKED;
      myOutcomeExplanation = explanation;
    }

    @Override
    public void cantHandle(String explanation) {
      myYield = false;
      if (myOutcome != Outcome.BLOCKED) {
        myOutcome = Outcome.CANT_HANDLE;
        myOutcomeExplanation = explanation;
      }
    }

    /**
     * Adapts a plain runnable to an effect without an inverse, so it cannot be undone.
     */
    @Deprecated
    public void effect(final StructureRunnable effect, final String explanation) {
      effect(new UpdateEffect() {
        @Override
        public void apply(StructureGenerator.EffectContext context) {
          context.effect(explanation, effect);
        }
      }, null);
    }

    @Override
    public void effect(UpdateEffect effect, @Nullable UpdateEffect inverse) {
      assert effect != null;
      if (effect == null)
        return;
      myYield = false;
      if (myOutcome != Outcome.BLOCKED) {
        long generatorId = myTopFrame.driver.getGeneratorId();
        effect = new SafeEffect(generatorId, effect);
        inverse = inverse == null ? null : new SafeEffect(generatorId, inverse);
        myImmediateEffect = null;
        myEffectExplanation = null;
        effect.apply(this);
        if (myOutcome != Outcome.BLOCKED) {
          myOutcome = Outcome.HANDLED;
          GeneratorDriver driver = myTopFrame.driver;
          myEffects.add(new Effects(new EffectPair(driver.getRowId(), isItemBased(driver), effect, inverse),
            myImmediateEffect, myEffectExplanation));
        }
      }
    }

    @Override
    public void effect(String explanation, StructureRunnable effect) {
      myImmediateEffect = effect;
      myEffectExplanation = explanation;
    }

    @Override
    public void handle(String explanation) {
      if (myOutcome != Outcome.BLOCKED) {
        myOutcome = Outcome.HANDLED;
        myOutcomeExplanation = explanation;
      }
    }

    @Override
    public RowManager getRowManager() {
      return myRowManager;
    }

    @Override
    public Outcome getOutcome() {
      return myOutcome;
    }

    @Override
    public void addRowIdReplacements(LongLongMap rowIdReplacements) {
      if (rowIdReplacements != null) {
        if (myRowIdReplacements == null) {
          myRowIdReplacements = new LongLongHppcOpenHashMap();
        }
        myRowIdReplacements.putAll(rowIdReplacements);
      }
    }

    @Override
    public Map<String, Object> getAllParameters() {
      return myParameters;
    }
  }

  /**
   * Unchecked, so it can pass through driver callbacks and Supplier code until apply turns it into
   * an interaction result.
   */
  private static class InteractionException extends RuntimeException {
    private final List<InteractionParameter> myParameters;

    public InteractionException(List<InteractionParameter> parameters) {
      myParameters = ImmutableList.copyOf(parameters);
    }

    public List<InteractionParameter> getParameters() {
      return myParameters;
    }
  }

  private static class GfsAuthContext extends AuthContext.Custom {
    public GfsAuthContext(ApplicationUser user, boolean override) {
      super(user, override);
    }

    /**
     * Runs the filter under this auth context, so it checks items as the generating user.
     */
    public ItemChangeFilter wrap(final ItemChangeFilter filter) {
      return new ItemChangeFilter() {
        @Override
        public boolean accept(@NotNull final Iterable<ItemIdentity> itemIds, @NotNull final StructureGenerator.ItemChangeFilterContext context) {
          return (Boolean) GfsAuthContext.this.sudo(new SimpleCallable<Boolean>() {
            @Override
            public Boolean call() {
              return filter.accept(itemIds, context);
            }
          });
        }
      };
    }

    /**
     * Runs the checker under this auth context, so it checks for updates as the generating user.
     */
    public UpdateChecker wrap(final UpdateChecker checker) {
      return new UpdateChecker() {
        @Override
        public boolean hasUpdate() {
          return (Boolean) GfsAuthContext.this.sudo(new SimpleCallable<Boolean>() {
            @Override
            public Boolean call() {
              return checker.hasUpdate();
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      return (isSecurityOverridden() ? "!" : "") + JiraUsers.getKeyFor(getUser());
    }
  }

  /**
   * Pairs a filter with the generator row that registered it; 0 marks the filter over all
   * generator rows kept under key 0.
   */
  private static class GeneratorItemChangeFilter {
    public final long generatorRowId;
    public final ItemChangeFilter filter;

    public GeneratorItemChangeFilter(long generatorRowId, ItemChangeFilter filter) {
      this.generatorRowId = generatorRowId;
      this.filter = filter;
    }
  }

  /**
   * Wraps a generator's effect so that an exception or linkage error is logged and turned into a
   * block of the update instead of failing it.
   */
  private static class SafeEffect implements UpdateEffect {
    private final long myGeneratorId;
    private final UpdateEffect myUnsafe;

    public SafeEffect(long generatorId, UpdateEffect unsafe) {
      myGeneratorId = generatorId;
      myUnsafe = unsafe;
    }

    @Override
    public void apply(StructureGenerator.EffectContext context) {
      // isolate plugin errors
      try {
        myUnsafe.apply(context);
      } catch (Exception | LinkageError e) {
        GeneratorDriver.logGeneratorError(myGeneratorId, "UpdateEffect", e);
        context.block(GeneratorDriver.getGeneratorErrorMessage(myGeneratorId)); 
      }
    }
  }
}
