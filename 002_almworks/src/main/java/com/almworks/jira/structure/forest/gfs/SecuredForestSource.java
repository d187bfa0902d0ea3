/*
 * Presents another forest source's forest to one user with the rows that user may not see filtered
 * out, and passes edits, undo/redo and skeleton queries on to that source. Each refresh runs under
 * this object's lock. It pulls the source's forest update and generation metadata together with
 * the item change set, then either applies the incremental changes to a copy of the filtered
 * forest or rebuilds that forest from the latest source forest. A rebuild first drops rows
 * generated from substructures the user cannot view, then soft-filters the rows the access cache
 * reports invisible. A successful refreshAndLock must later be paired with refreshUnlock.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestChangeEventHandler;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.forest.ActionSanityCheck;
import com.almworks.jira.structure.forest.EmptyForestSource;
import com.almworks.jira.structure.forest.ForestSourceSource;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters the source forest based on the user's view permissions.
 */
public class SecuredForestSource extends AbstractTransformingForestSource {
  private static final Logger logger = LoggerFactory.getLogger(SecuredForestSource.class);

  /**
   * Access cache that answers which rows are invisible to myResolvedUser; every visibility check
   * in this class goes through it.
   */
  private final ForestAccessCache myPermissionsHelper;
  /**
   * Key of the viewing user; a null key still counts as a valid user in resolveUser.
   */
  private final String myUserKey;
  private final StructureManager myStructureManager;
  /**
   * Set again by each resolveUser call, so filtering and permission checks use the user as
   * currently resolved.
   */
  private ApplicationUser myResolvedUser;
  /**
   * False when a non-null key could not be resolved; rebuild and the Add permission check assert
   * it is true.
   */
  private boolean myUserValid;

  /**
   * true if all data of the source forest can be seen by the viewer. This flag is used to avoid filtering if it is unnecessary.
   */
  private boolean myFullyVisible;

  /**
   * Generator rows that insert substructures the user {@link #myUserKey} cannot view; null if there are none.
   */
  private LongSet myInvisibleStructureInserters;

  /**
   * Contains ids of all structures that are inserted into this forest by substructure generators; null if there are none.
   */
  private LongSet myInsertedStructures;

  /**
   * True only while this level holds the source locked from a refreshAndLock with
   * lockDependencies; unlockSource then releases it on the outermost unlock.
   */
  private boolean mySourceLocked = false;
  /**
   * Metadata snapshot taken at the last successful refresh; accessGenerationMeta and
   * copyLatestMeta use it whenever the source is not kept locked.
   */
  private ForestGenerationMeta myLatestMeta;


  public SecuredForestSource(String userKey, ItemTracker itemTracker, ItemResolver itemResolver,
    ForestAccessCache permissionsHelper, RowManagerInternals rowManager, StructureManager structureManager,
    ForestSpec forestSpec, ForestSourceSource sourceSource, GenerationManager generationManager
  )
  {
    // The superclass keeps the item tracker, row manager and source access; the filtering and
    // permission state stay in this class.
    super(itemTracker, rowManager, itemResolver, sourceSource, forestSpec, generationManager);
    myUserKey = userKey;
    myPermissionsHelper = permissionsHelper;
    myStructureManager = structureManager;
  }


  @Override
  public void refreshAndLock(boolean lockDependencies, @NotNull GenerationParameters parameters) {
    boolean success = false;
    // The lock is taken before the try block, so the finally block can always call refreshUnlock,
    // which asserts the lock is held.
    lock(); // even if unsuccessful, we need to pair lock/unlock operations
    try {
      ForestSource forestSource = accessSource();
      DataVersion forestVersion = accessSourceVersionedForest().getVersion();
      VersionedForestUpdate sourceUpdate;
      ForestGenerationMeta sourceMeta;
      if (forestSource instanceof AbstractTransformingForestSource) {
        AbstractTransformingForestSource atfs = (AbstractTransformingForestSource) forestSource;
        // The source is kept locked only for the outermost hold (count 1) and only if it is not
        // locked already. For example, a nested refresh with a hold count of 2 takes the else
        // branch and gets the update and meta in one call.
        boolean keepLocked = lockDependencies && !atfs.isLocked() && getLockHoldCount() == 1;
        if (keepLocked) {
          // the source is not locked yet, so we need to refresh and lock. If this level is locked several times,
          // it's probably unsynchronized refresh, and we can't keep the source locked
          atfs.refreshAndLock(true, parameters);
          // Records that this level owns the source lock, so unlockSource later calls
          // refreshUnlock on the source.
          mySourceLocked = true;
          sourceUpdate = atfs.getUpdateRefreshed(forestVersion);
          sourceMeta = atfs.copyLatestMeta();
        } else {
          // either the source is already locked, or it does not want to be kept locked
          // lock the source to fetch the update and the meta and then unlock
          // if not lockDependencies, we can't prolong the period when the source is kept locked
          VersionedForestUpdateWithGenerationMeta uwm = atfs.getUpdateWithGenerationMeta(forestVersion, parameters);
          sourceUpdate = uwm.getUpdate();
          sourceMeta = uwm.getMeta();
        }
      } else {
        // A source that does not transform forests supplies no generation meta, so
        // getRowsFromInvisibleStructures finds nothing and only the access-cache filter applies.
        sourceUpdate = forestSource.getUpdate(forestVersion);
        sourceMeta = null;
      }

      // The item changes since the last refresh are read here; processUpdate uses them to decide
      // between an incremental update and a rebuild.
      ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(myItemsVersion);
      processUpdate(sourceUpdate, sourceMeta, itemsUpdate);

      // The versions, latest source forest and meta are stored only after processUpdate returns.
      // If it throws, the next refresh asks for the same updates again.
      myItemsVersion = itemsUpdate.getVersion();
      myLatestSource = sourceUpdate.getLatest();
      myLatestMeta = sourceMeta;
      myHealth = sourceUpdate.getHealth();
      success = true;
    } finally {
      if (!success) {
        // This runs only on failure. It releases the source if it was kept locked, then this
        // object's lock. On success the caller must unlock.
        refreshUnlock();
      }
    }
  }

  @Override
  public void refreshUnlock() {
    assert isLocked();
    unlockSource();
    super.refreshUnlock();
  }

  private void unlockSource() {
    assert isLocked();
    if (mySourceLocked) {
      if (getLockHoldCount() == 1) {
        ForestSource source = accessSource();
        if (source instanceof AbstractTransformingForestSource) {
          AbstractTransformingForestSource atfs = (AbstractTransformingForestSource) source;
          assert atfs.isLocked();
          atfs.refreshUnlock();
        }
        mySourceLocked = false;
      }
    }
  }

  /**
   * Chooses the cheapest correct way to update the filtered forest. Nothing is done if no items
   * changed visibility and the source update is empty. An incremental update is tried when it
   * applies cleanly. In every other case the forest is rebuilt from the latest source forest.
   */
  private void processUpdate(@NotNull VersionedForestUpdate sourceUpdate, @Nullable ForestGenerationMeta sourceMeta, @NotNull ItemVersionUpdate itemsUpdate) {
    assert isLocked();
    // An unresolvable user gets an empty forest, so no rows are shown for an unknown key.
    if (!resolveUser()) {
      logger.warn("problem filtering forest - user " + myUserKey + " is not found");
      updateTransformed(Forest.EMPTY);
      return;
    }

    // Any change that could alter what the user sees makes an incremental update unsafe, so the
    // code falls through to a rebuild.
    boolean possibleVisibilityChanges = isItemsVisibilityChanged(itemsUpdate);
    if (possibleVisibilityChanges) {
      // need to rebuild the forest
    } else {
      // the item visibility has not changed, the update is the only thing that may affect it
      if (sourceUpdate.isEmpty()) {
        return; // no changes, nothing to do
      } else if (sourceUpdate.isIncremental()) {
        if (processIncrementalForestUpdate(sourceUpdate.asIncremental(), sourceMeta)) {
          return;
        }  // else rebuild
      }
      // else rebuild
    }

    // ok, need to rebuild
    VersionedForest newForest = sourceUpdate.getLatest();
    // Rebuilding also recomputes the invisible-inserter sets and myFullyVisible, which later
    // incremental updates rely on.
    Forest filtered = rebuild(newForest.getForest(), sourceMeta);
    updateTransformed(filtered);
  }

  /**
   * @return true if resolved normally, false if resolution failed
   */
  private boolean resolveUser() {
    assert isLocked();
    // A null key gives a null resolved user, and that still counts as valid. Such a call is
    // resolved against no user.
    myResolvedUser = JiraUsers.byKey(myUserKey);
    myUserValid = myUserKey == null || myResolvedUser != null;
    return myUserValid;
  }

  /**
   * Returns true when the changes were applied to the transformed forest, and false when the
   * caller must rebuild. In the fully visible case only added rows can bring in hidden content. If
   * the check passes, the source's latest forest is used as is, with no copy.
   */
  private boolean processIncrementalForestUpdate(@NotNull VersionedForestUpdate.Incremental sourceUpdate, @Nullable ForestGenerationMeta sourceMeta) {
    // the update must be verified: if ok, apply it to the filtered forest
    List<ForestChange> updates = sourceUpdate.getUpdates();
    if (myFullyVisible) {
      AddVerifier verifier = new AddVerifier(sourceMeta);
      for (ForestChange update : updates) {
        update.accept(verifier);
        if (verifier.isFailed()) break;
      }
      boolean success = !verifier.isFailed();
      if (success) {
        updateTransformedWithHistory(sourceUpdate.getLatest().getForest(), updates);
      } else {
        // Clearing the flag is not the final state: the caller rebuilds, and rebuild sets
        // myFullyVisible again from the filter result.
        myFullyVisible = false;
      }
      return success;
    } else {
      // The changes are applied to a copy of the current filtered forest, so a failure halfway
      // leaves the published forest untouched.
      FilteredForestApplicator applicator =
        new FilteredForestApplicator(accessTransformedVersionedForest().getForest().copy(), sourceMeta);
      for (ForestChange update : updates) {
        update.accept(applicator);
        if (applicator.isFailed())
          break;
      }
      boolean success = !applicator.isFailed();
      if (success) {
        // The change list is recorded as history only when every change applied without failure.
        updateTransformedWithHistory(applicator.getForest(), updates);
      }
      return success;
    }
  }

  /**
   * Reports whether the item changes could alter what the user sees. An empty update means no
   * change and a full update always means change. Otherwise the result is true if the user's own
   * identity changed, if an inserted structure changed, or if any row of the source forest refers
   * to an affected item.
   */
  private boolean isItemsVisibilityChanged(ItemVersionUpdate itemsUpdate) {
    if (itemsUpdate.isEmpty())
      return false;
    if (itemsUpdate.isFull())
      return true;
    // has the user's permissions on any structure changed?
    ItemIdentity self = CoreIdentities.user(myUserKey);
    Collection<ItemIdentity> items = itemsUpdate.getAffectedItems();
    LongList rows = accessSourceVersionedForest().getForest().getRows();
    // A sorted copy of the source rows allows a binary search for each row id that findRows
    // reports.
    LongArray checkedRows = new LongArray(rows);
    checkedRows.sort();
    for (ItemIdentity item : items) {
      if (self.equals(item)) {
        return true;
      }
      // A change to a structure inserted by a substructure generator may change the user's
      // permission on it, and so which generated rows are hidden.
      if (myInsertedStructures != null && "com.almworks.jira.structure:type-structure".equals(item.getItemType()) && item.isLongId()) {
        long id = item.getLongId();
        if (myInsertedStructures.contains(id)) {
          return true;
        }
      }
      boolean[] changed = new boolean[]{false};
      // The callback records a hit and returns false as soon as a reported row is in the source
      // forest. A single array element serves as a mutable flag the lambda can set.
      myRowManager.findRows(item, rowId -> {
        if (checkedRows.binarySearch(rowId) >= 0) {
          changed[0] = true;
          return false;
        } else {
          return true;
        }
      });
      if (changed[0]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Recomputes which generators insert unviewable structures, filters the forest, and sets
   * myFullyVisible.
   */
  private Forest rebuild(@NotNull Forest forest, @Nullable ForestGenerationMeta meta) {
    assert isLocked();
    assert myUserValid : myUserKey;
    rebuildInvisibleStructureInserters(forest);
    Forest filtered = filterForest(forest, meta);
    // filterForest returns the same instance only when neither filter removed a row. So the flag
    // is true exactly when the user sees the whole source forest.
    myFullyVisible = filtered == forest; // note that identity comparison
    return filtered;
  }

  /**
   * Scans the existing rows for substructure generator rows. Each non-zero structure id is
   * collected, and rows whose structure the user lacks VIEW permission on are collected too. Empty
   * sets are stored as null, which callers test before using them.
   */
  private void rebuildInvisibleStructureInserters(Forest forest) {
    WritableLongSet inserters = new LongOpenHashSet();
    WritableLongSet structures = new LongOpenHashSet();
    myRowManager.scanAllExistingRows(forest.getRows(), row -> {
      if (StructureRows.isGenerator(row)) {
        GeneratorDriver driver = row.getItem(GeneratorDriver.class);
        if (driver != null && driver instanceof SubStructureDriver)
        {
          long structureId = ((SubStructureDriver) driver).getStructureId();
          if (structureId != 0) {
            structures.add(structureId);
            PermissionLevel permission = myStructureManager.getStructurePermission(structureId, myResolvedUser);
            if (!permission.includes(PermissionLevel.VIEW)) {
              inserters.add(row.getRowId());
            }
          }
        }
      }
    });
    myInvisibleStructureInserters = inserters.isEmpty() ? null : inserters;
    myInsertedStructures = structures.isEmpty() ? null : structures;
  }

  /**
   * Applies two filters in order. First it removes rows generated under unviewable substructures
   * with filterHardest, then it soft-filters rows the cache reports invisible. If neither filter
   * applies, the input forest comes back unchanged, and rebuild relies on that identity.
   */
  @NotNull
  private Forest filterForest(@NotNull Forest forest, @Nullable ForestGenerationMeta meta) {
    Forest result = forest;
    if (myInvisibleStructureInserters != null) {
      LongSet rowsFromInvisibleStructures = getRowsFromInvisibleStructures(forest.getRows(), meta);
      if (!rowsFromInvisibleStructures.isEmpty()) {
        result = result.filterHardest(new NotContainedIn(rowsFromInvisibleStructures));
        ((ArrayForest)result).makeImmutable();
      }
    }
    // Invisible rows are looked up in the result of the first filter, so rows removed there are
    // not checked again.
    LongSet invisible = getInvisibleRows(result.getRows());
    if (!invisible.isEmpty()) {
      result = result.filterSoft(new NotContainedIn(invisible));
      ((ArrayForest)result).makeImmutable();
    }
    return result;
  }

  /**
   * Returns the rows whose provenance contains any generator row in myInvisibleStructureInserters.
   * Zero entries in a provenance list are skipped. The first matching entry adds the row and ends
   * the inner loop. With no meta, no provenance is known and the result is empty.
   */
  private LongSet getRowsFromInvisibleStructures(@NotNull LongList rows, @Nullable ForestGenerationMeta meta)
  {
    assert isLocked();
    assert myInvisibleStructureInserters != null && myInvisibleStructureInserters.size() > 0;
    if (meta == null)
      return LongSet.EMPTY;
    LongOpenHashSet result = new LongOpenHashSet();
    for (LongIterator rowIt : rows) {
      LongList provenance = meta.getProvenance(rowIt.value());
      for (LongIterator provenanceIt : provenance) {
        if (provenanceIt.value() != 0 && myInvisibleStructureInserters.contains(provenanceIt.value())) {
          result.add(rowIt.value());
          break;
        }
      }
    }
    return result;
  }

  /**
   * Used by both change visitors to reject an added forest that would need filtering. The cheapest
   * checks run first: invisible rows, then rows from unviewable substructures, then a row scan for
   * automation rows.
   */
  private boolean hasHiddenRowsOrAutomations(@NotNull LongList rows, @Nullable ForestGenerationMeta meta) {
    LongSet invisible = getInvisibleRows(rows);
    if (!invisible.isEmpty())
      return true;
    if (myInvisibleStructureInserters != null) {
      LongSet rowsFromInvisibleStructures = getRowsFromInvisibleStructures(rows, meta);
      if (!rowsFromInvisibleStructures.isEmpty())
        return true;
    }
    // check for automations
    AutomationDetector automationDetector = new AutomationDetector();
    // Rows that no longer exist are ignored by this scan rather than reported.
    myRowManager.scanRows(rows.iterator(), RowRetriever.IGNORE_MISSING_ROWS, automationDetector);
    return automationDetector.isAutomationFound();
  }

  @NotNull
  private LongSet getInvisibleRows(LongList rows) {
    return myPermissionsHelper.getInvisibleRows(rows, myResolvedUser);
  }

  /**
   * Checks a single row through the same cache call used for row lists.
   */
  private boolean isInvisible(long row) {
    LongSet invisibleRows = myPermissionsHelper.getInvisibleRows(LongArray.create(row), myResolvedUser);
    return !invisibleRows.isEmpty();
  }

  /**
   * Row predicate for the forest filters: it keeps a row only if its id is not in the given set.
   */
  private static class NotContainedIn extends La<Long, Boolean> {
    private final LongSet mySet;

    public NotContainedIn(LongSet set) {
      mySet = set;
    }

    @Override
    public Boolean la(Long argument) {
      return !mySet.contains(argument);
    }
  }

  /**
   * This update checker returns true for any non-empty item version update
   */
  @Override
  protected HasUpdateChecker createHasUpdateChecker(VersionedForest latest) {
    // Every non-empty item update counts as an update, because any item change can affect
    // visibility. An item version update is always requested for the same reason.
    assert isLocked();
    return new HasUpdateChecker() {
      @Override
      public boolean hasUpdate(@Nullable ItemVersionUpdate update, UpdateCheckContext context) {
        return update != null && !update.isEmpty(); // no optimization
      }

      @Override
      public boolean isItemVersionUpdateNeeded() {
        return true;
      }
    };
  }

  @Nullable
  @Override
  public ForestGenerationMeta accessGenerationMeta() {
    // While the source is kept locked, its live meta is returned; otherwise the snapshot from the
    // last refresh is returned.
    assert isLocked();
    if (mySourceLocked) {
      return delegateToTFS(TransformingForestSource::accessGenerationMeta, () -> null);
    } else {
      return myLatestMeta;
    }
  }

  @Override
  protected @Nullable ForestGenerationMeta copyLatestMeta() {
    assert isLocked();
    if (mySourceLocked) {
      ForestSource source = accessSource();
      if (source instanceof AbstractTransformingForestSource) {
        AbstractTransformingForestSource metaSource = (AbstractTransformingForestSource) source;
        assert metaSource.isLocked();
        return metaSource.copyLatestMeta();
      } else {
        return null;
      }
    } else {
      // The copy constructor is used so callers can work on the returned meta without changing the
      // stored snapshot.
      return myLatestMeta == null ? null : new ForestGenerationMeta(myLatestMeta);
    }
  }

  @NotNull
  @Override
  public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Runs under a refresh, so the user, the filtered forest and the permission state are current
    // when the action is checked.
    return refreshed(true, (StructureCallable<ActionResult>) () -> {
      // resolve the acting user
      if (!resolveUser()) {
        throw InternalErrors.ACTING_USER_NOT_FOUND.withMessage("Cannot resolve user " + myUserKey + ".");
      }
      // The action is checked against the filtered forest the user sees, then carried out by the
      // source.
      checkPermissions(accessTransformedVersionedForest().getForest(), action, parameters);
      ForestSource forestSource = accessSource();
      return forestSource.apply(action, parameters);
    });
  }

  @NotNull
  @Override
  public ActionResult applyUndoRedo(@NotNull LongList batchIds, boolean undo)
    throws StructureException
  {
    // Undo and redo go straight to the source when it is a transforming source; any other source
    // throws an unsupported-operation error.
    return refreshed(true, (StructureCallable<ActionResult>) () -> {
      ForestSource forestSource = accessSource();
      if (forestSource instanceof AbstractTransformingForestSource) {
        return ((AbstractTransformingForestSource) forestSource).applyUndoRedo(batchIds, undo);
      } else {
        throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION
          .withMessage("Source forest does not support undo/redo: " + forestSource + ".");
      }
    });
  }

  private void checkPermissions(Forest forest, ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Throws a StructureException from the visitor when the action fails the sanity or permission
    // checks.
    action.accept(new ActionPermissionsChecker(forest, parameters));
  }

  @NotNull
  @Override
  public ForestSource getSkeleton() {
    ForestSource source = getSource();
    if (source instanceof AbstractTransformingForestSource) {
      return ((AbstractTransformingForestSource) source).getSkeleton();
    } else {
      return EmptyForestSource.EMPTY;
    }
  }

  @Override
  public ForestSource accessSkeleton() {
    // Each skeleton and adjustment query is forwarded to a transforming source, and returns an
    // empty or null value for any other source.
    return delegateToTFS(TransformingForestSource::accessSkeleton, () -> EmptyForestSource.EMPTY);
  }

  @Override
  public VersionedForest accessSkeletonVersionedForest() {
    return delegateToTFS(TransformingForestSource::accessSkeletonVersionedForest, () -> VersionedForest.EMPTY);
  }

  @Override
  public Forest accessUnadjustedForest() {
    return delegateToTFS(TransformingForestSource::accessUnadjustedForest, () -> ArrayForest.EMPTY);
  }

  @Override
  public WritableIntObjMap<AdjustmentTransientData> accessAdjustmentData() {
    return delegateToTFS(TransformingForestSource::accessAdjustmentData, IntObjHppcOpenHashMap::new);
  }

  @Override
  public String describeSkeleton() {
    return delegateToTFS(TransformingForestSource::describeSkeleton, () -> null);
  }

  /**
   * Applies ifTFS when the current source is a TransformingForestSource, and otherwise returns the
   * fallback from ifNot.
   */
  private <T> T delegateToTFS(Function<TransformingForestSource, ? extends T> ifTFS, Supplier<? extends T> ifNot) {
    ForestSource source = accessSource();
    if (source instanceof TransformingForestSource) {
      return ifTFS.apply((TransformingForestSource) source);
    } else {
      return ifNot.get();
    }
  }

  /**
   * Adds a visibility check for Add actions on top of the base sanity checks.
   */
  private class ActionPermissionsChecker extends ActionSanityCheck {
    public ActionPermissionsChecker(Forest forest, Map<String, Object> update) {
      super(forest, update);
    }

    @Override
    public void visit(@NotNull ForestAction.Add add) throws StructureException {
      assert myUserValid : myUserKey;
      super.visit(add);
      LongArray invisible = new LongArray();
      // If any row of the added fragment is invisible to the user, the first one is reported as
      // not existing or not accessible, and the action is refused.
      myPermissionsHelper.collectInvisibleRows(add.getFragment(), myResolvedUser, invisible);
      if (!invisible.isEmpty()) {
        long rowId = invisible.get(0);
        StructureRow row = add.getFragment().getRow(rowId);
        throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(row.getItemId()).forRow(rowId).withMessage("No access to item " + row.getItemId());
      }
    }
  }

  /**
   * Applies source changes to a copy of the filtered forest. The first change that cannot be
   * mapped safely sets myFailed, and the caller then stops and rebuilds. It also listens for
   * subtree removals, so a move or removal that leaves a hidden parent without children also
   * fails.
   */
  private class FilteredForestApplicator implements ForestChange.Visitor, ForestChangeEventHandler {
    @NotNull
    private final ArrayForest myForest;

    @Nullable
    private final ForestGenerationMeta myMeta;

    private boolean myFailed;

    public FilteredForestApplicator(@NotNull ArrayForest forest, @Nullable ForestGenerationMeta meta) {
      myForest = forest;
      myMeta = meta;
    }

    @Override
    public void visit(ForestChange.Add add) {
      assert !myFullyVisible;
      Forest addedForest = add.getAddedForest();
      try {
        if (hasHiddenRowsOrAutomations(addedForest.getRows(), myMeta)) {
          myFailed = true;
          return;
        }
        long under = add.getUnder();
        long after = add.getAfter();
        // A positive anchor row missing from the filtered forest may have been filtered out, so
        // the insertion point cannot be placed and a rebuild is needed.
        if (under > 0 && myForest.indexOf(under) < 0) {
          myFailed = true;
          return;
        }
        if (after > 0 && myForest.indexOf(after) < 0) {
          myFailed = true;
          return;
        }
        myForest.mergeForest(addedForest, under, after);
      } catch (StructureException e) {
        // should not happen
        myFailed = true;
      }
    }

    @Override
    public void visit(ForestChange.Move move) {
      assert !myFullyVisible;
      long after = move.getAfter();
      if (after > 0 && myForest.indexOf(after) < 0) {
        myFailed = true;
        return;
      }
      try {
        for (LongIterator rowIt : move.getMovedRows()) {
          // This call may run beforeSubtreeRemoved, which can set myFailed; that is why the flag
          // is checked right after it.
          boolean foundRow = myForest.moveSubtree(rowIt.value(), move.getUnder(), after, this);
          if (myFailed)
            return;
          if (!foundRow) {
            myFailed = true;
            return;
          }
          // each moved row is moved after the previous
          after = rowIt.value();
        }
      } catch (StructureException e) {
        //should not happen
        myFailed = true;
      }
    }

    @Override
    public void visit(ForestChange.Remove remove) {
      assert !myFullyVisible;
      for (LongIterator rowIt : remove.getRemovedRows()) {
        // An empty result means the row was not in the filtered forest, so the change cannot be
        // mirrored there.
        Forest removed = myForest.removeSubtree(rowIt.value(), this);
        if (removed.isEmpty()) {
          // the removed row is not present in the filtered forest, so fall back to a rebuild
          myFailed = true;
          break;
        }
      }
    }

    @Override
    public void visit(ForestChange.Reorder reorder) {
      assert !myFullyVisible;
      long under = reorder.getUnder();
      // Reordering under a parent that is not in the filtered forest cannot be mirrored here.
      if (under > 0 && myForest.indexOf(under) < 0) {
        myFailed = true;
        return;
      }
      try {
        reorder.apply(myForest);
      } catch (RuntimeException e) {
        // must not happen
        myFailed = true;
      }
    }

    /**
     * Called when a subtree is moved or removed in the filtered forest.
     */
    @Override
    public void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree) {
      // nothing to do if the subtree is top-level
      int depth = forest.getDepth(fromIndex);
      // The steps below find out whether the subtree is its parent's only child. For example, with
      // depths 0,1,2,1, removing index 2 (depth 2) sees depth 1 before and depth 1 after it, so
      // the parent is the row at index 1.
      if (depth == 0)
        return;
      // nothing to do if a row before this subtree is a sibling or deeper
      assert fromIndex > 0 : fromIndex;
      int previousDepth = forest.getDepth(fromIndex-1);
      if (previousDepth >= depth)
        return;
      // nothing to do if a row after this subtree is a sibling or deeper
      int nextDepth = toIndex >= forest.size() ? 0 : forest.getDepth(toIndex);
      if (nextDepth >= depth)
        return;
      // in the remaining case, there IS a parent, it is above, its depth is depth-1 and it is the nearest row above the subtree.
      assert previousDepth == depth - 1 : previousDepth + " " + depth + " " + fromIndex;
      final long parentRow = forest.getRow(fromIndex-1);
      // a hidden parent means the filtered forest cannot be updated incrementally
      if (isInvisible(parentRow)) {
        myFailed = true;
      }
    }

    @Override
    public void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest) {

    }

    public boolean isFailed() {
      return myFailed;
    }

    public ArrayForest getForest() {
      return myForest;
    }
  }

  /**
   * Checks changes against a fully visible forest. Only Add is examined; move, remove and reorder
   * changes pass unchecked.
   */
  private class AddVerifier implements ForestChange.Visitor {
    @Nullable
    private final ForestGenerationMeta myMeta;
    private boolean myFailed;

    public AddVerifier(@Nullable ForestGenerationMeta meta) {
      myMeta = meta;
    }

    public boolean isFailed() {
      return myFailed;
    }

    @Override
    public void visit(ForestChange.Add add) {
      if (hasHiddenRowsOrAutomations(add.getAddedForest().getRows(), myMeta)) {
        myFailed = true;
      }
    }

    @Override
    public void visit(ForestChange.Move move) {

    }

    @Override
    public void visit(ForestChange.Remove remove) {

    }

    @Override
    public void visit(ForestChange.Reorder reorder) {

    }
  }

  /**
   * Row scan callback that returns false at the first automation row. The flag holds the result
   * for the last row tested.
   */
  private static class AutomationDetector implements Predicate<StructureRow> {
    private boolean myAutomationFound = false;

    @Override
    public boolean test(StructureRow row) {
      myAutomationFound = StructureRows.isAutomation(row);
      return !myAutomationFound;
    }

    public boolean isAutomationFound() {
      return myAutomationFound;
    }
  }
}
