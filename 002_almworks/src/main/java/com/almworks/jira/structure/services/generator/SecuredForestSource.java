/*
 * Wraps a nested forest source and publishes a per-user filtered copy of its forest: rows below
 * sub-structure generators whose structure the user cannot view are removed with filterHardest,
 * and rows the permissions cache reports invisible are removed with filterSoft. refreshAndLock
 * takes the lock (and the nested transforming source's lock on the outermost hold), pulls source
 * and item updates since the last seen versions, and hands them to processUpdate. processUpdate
 * keeps the current result, replays incremental changes onto it, or rebuilds from scratch. The
 * fields myFullyVisible, myInvisibleStructureInserters and myInsertedStructures are recomputed on
 * every rebuild and decide which incremental path is allowed. Edits are permission-checked, then
 * delegated to the nested source, as are skeleton and provenance queries.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIntEmptyMap;
import com.almworks.integers.LongIntMap;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestChange;
import com.almworks.jira.structure.api2g.forest.ForestChangeEventHandler;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.itemtracker.ItemVersionUpdate;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.services.UpdateResultImpl;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.UpdateSanityCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Supplier;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuredForestSource extends AbstractTransformingForestSource {
  private static final Logger logger = LoggerFactory.getLogger(SecuredForestSource.class);

  private final ForestPermissionsCache myPermissionsHelper;
  private final String myUserKey;
  private final StructureManager myStructureManager;

  /**
   * Re-resolved from myUserKey on every processUpdate and apply; stays null when the key is null,
   * which still counts as a valid user.
   */
  private ApplicationUser myResolvedUser;
  private boolean myUserValid;
  /**
   * True when the last rebuild's filterForest returned the source forest instance itself, so
   * incremental changes may be adopted unchanged after AddVerifier passes.
   */
  private boolean myFullyVisible;
  /**
   * Row ids of SubStructureDriver generator rows whose structure the user lacks VIEW on; null
   * instead of an empty set.
   */
  private LongSet myInvisibleStructureInserters;
  /**
   * Every nonzero structure id inserted by a SubStructureDriver row in the last rebuilt forest; a
   * change to any of them forces a rebuild; null when there are none.
   */
  private LongSet myInsertedStructures;

  // whether the nested source has been locked by this forest source
  private boolean mySourceLocked = false;

  public SecuredForestSource(String userKey, ItemTracker itemTracker, ItemResolver itemResolver,
    ForestPermissionsCache permissionsHelper, RowManager rowManager, StructureManager structureManager,
    ForestSourceSource sourceSource) {
    super(itemTracker, rowManager, itemResolver, sourceSource);
    myUserKey = userKey;
    myPermissionsHelper = permissionsHelper;
    myStructureManager = structureManager;
  }

  @Override
  public void refreshAndLock(@NotNull GenerationParameters parameters) {
    boolean success = false;
    // The lock is taken first and kept on success, so the caller must call refreshUnlock; the
    // finally block releases it only when a step throws, keeping lock holds balanced.
    lock();
    try {
      ForestSource forestSource = accessSource();
      DataVersion forestVersion = accessSourceVersionedForest().getVersion();
      VersionedForestUpdate sourceUpdate;
      if (forestSource instanceof AbstractTransformingForestSource) {
        AbstractTransformingForestSource atfs = (AbstractTransformingForestSource) forestSource;
        // Only the outermost hold refreshes and locks the nested transforming source;
        // mySourceLocked records this so unlockSource releases it exactly once.
        if (!atfs.isLocked() && getLockHoldCount() == 1) {
          atfs.refreshAndLock(parameters);
          mySourceLocked = true;
        }
        sourceUpdate = atfs.getUpdate(forestVersion, parameters);
      } else {
        sourceUpdate = (VersionedForestUpdate) forestSource.getUpdate(forestVersion);
      }
      // Item changes since myItemsVersion can change visibility even when the source forest itself
      // has not changed.
      ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(myItemsVersion);

      processUpdate(sourceUpdate, itemsUpdate, parameters);

      // Versions advance only after processUpdate finishes, so a failed refresh is retried from
      // the same versions next time.
      myItemsVersion = itemsUpdate.getVersion();
      myLatestSource = sourceUpdate.getLatest();
      success = true;
    } finally {
      if (!success) {
        refreshUnlock();
      }
    }
  }

  @Override
  public void refreshUnlock() {
    assert isLocked();
    // The nested source is released first, while this source's hold count is still 1, as
    // unlockSource requires.
    unlockSource();
    super.refreshUnlock();
  }

  private void unlockSource() {
    assert isLocked();
    // A nested hold of this source, or a nested source this source did not lock, is left alone.
    if (mySourceLocked && getLockHoldCount() == 1) {
      ForestSource source = accessSource();
      if (source instanceof AbstractTransformingForestSource) {
        AbstractTransformingForestSource atfs = (AbstractTransformingForestSource) source;
        assert atfs.isLocked();
        atfs.refreshUnlock();
      }
      mySourceLocked = false;
    }
  }

  @Override
  protected void processUpdate(@NotNull VersionedForestUpdate sourceUpdate, @NotNull ItemVersionUpdate itemsUpdate,
    @NotNull GenerationParameters parameters)
  {
    assert isLocked();
    // An unknown user gets an empty forest rather than an unfiltered one.
    if (!resolveUser()) {
      logger.warn("problem filtering forest - user " + myUserKey + " is not found");
      updateTransformed(Forest.EMPTY);
      return;
    }
    // Shortcuts apply only when nothing affecting visibility changed: an empty source update keeps
    // the current result, and an incremental one is replayed; any other case, or a failed replay,
    // falls through to the full rebuild below.
    if (!isItemsVisibilityChanged(itemsUpdate)) {
      if (sourceUpdate.isEmptyUpdate())
        return;

      if (sourceUpdate.isIncremental()) {
        if (processIncrementalForestUpdate((VersionedForestUpdate.Incremental) sourceUpdate)) {
          return;
        }
      }
    }
    VersionedForest newForest = sourceUpdate.getLatest();
    Forest filtered = rebuild(newForest.getForest());
    updateTransformed(filtered);
  }

  private boolean resolveUser() {
    assert isLocked();
    myResolvedUser = JiraUsers.byKey(myUserKey);
    // A null key is accepted with a null user; a non-null key is valid only if JiraUsers finds
    // that user.
    myUserValid = myUserKey == null || myResolvedUser != null;
    return myUserValid;
  }

  private boolean processIncrementalForestUpdate(VersionedForestUpdate.Incremental sourceUpdate) {
    List<ForestChange> updates = sourceUpdate.getUpdates();
    // When nothing was filtered before, the source forest can be taken as-is provided no added
    // subtree contains hidden rows or generators; otherwise myFullyVisible is cleared and false
    // makes the caller rebuild.
    if (myFullyVisible) {
      AddVerifier verifier = new AddVerifier();
      for (ForestChange update : updates) {
        update.accept(verifier);
        if (verifier.isFailed()) break;
      }
      boolean success = !verifier.isFailed();
      if (success) {
        updateTransformedWithHistory(sourceUpdate.getLatest().getForest(), updates);
      } else {
        myFullyVisible = false;
      }
      return success;
    } else {
      // The published filtered forest is copied so a replay that fails halfway never alters it;
      // changes stop at the first failure.
      FilteredForestApplicator applicator =
        new FilteredForestApplicator(accessTransformedVersionedForest().getForest().copy());
      for (ForestChange update : updates) {
        update.accept(applicator);
        if (applicator.isFailed()) break;
      }
      boolean success = !applicator.isFailed();
      if (success) {
        updateTransformedWithHistory(applicator.getForest(), updates);
      }
      return success;
    }
  }

  /**
   * True on a total update, on a change to the user's own identity, on a change to any inserted
   * structure, or on a change to any item that has a row in the current source forest; false for
   * an empty update.
   */
  private boolean isItemsVisibilityChanged(ItemVersionUpdate itemsUpdate) {
    if (itemsUpdate.isEmptyUpdate()) return false;
    if (itemsUpdate.isTotalUpdate()) return true;

    ItemIdentity self = CoreIdentities.user(myUserKey);

    Collection<ItemIdentity> items = itemsUpdate.getAffectedItems();
    LongList rows = accessSourceVersionedForest().getForest().getRows();
    // A sorted copy of the source rows lets each candidate row from findRows be checked by binary
    // search.
    LongArray checkedRows = new LongArray(rows);
    checkedRows.sort();
    for (ItemIdentity item : items) {
      // detect user permission update
      if (self.equals(item)) return true;

      // detect updates of inserted structures
      if (myInsertedStructures != null) {
        if ("com.almworks.jira.structure:type-structure".equals(item.getItemType()) && item.isLongId() &&
          myInsertedStructures.contains(item.getLongId()))
          return true;
      }

      // detect updates of items that have rows in our forest
      LongIterator rowIt = myRowManager.findRows(item);
      while (rowIt.hasNext()) {
        long row = rowIt.nextValue();
        if (checkedRows.binarySearch(row) >= 0) return true;
      }
    }
    return false;
  }

  private Forest rebuild(Forest forest) {
    assert isLocked();
    assert myUserValid : myUserKey;
    rebuildInvisibleStructureInserters(forest);
    Forest filtered = filterForest(forest);
    // Identity comparison works because filterForest returns its argument untouched when neither
    // pass removes anything.
    myFullyVisible = filtered == forest;
    return filtered;
  }

  /**
   * Scans every row; for a generator row with a SubStructureDriver and a nonzero structure id it
   * records the structure and, when the user's permission does not include VIEW, the generator row
   * id; both sets are replaced wholesale on each rebuild.
   */
  private void rebuildInvisibleStructureInserters(Forest forest) {
    final WritableLongSet inserters = new LongOpenHashSet();
    final WritableLongSet structures = new LongOpenHashSet();
    myRowManager.scanRows(forest.getRows().iterator(), false, new LongArray(), new La<StructureRow, Boolean>() {
      @Override
      public Boolean la(StructureRow row) {
        if (RowUtil.isGenerator(row)) {
          GeneratorDriver driver = row.getItem(GeneratorDriver.class);
          if (driver != null && driver instanceof SubStructureDriver) {
            long structureId = ((SubStructureDriver) driver).getStructureId();
            if (structureId != 0) {
              structures.add(structureId);
              PermissionLevel permission = myStructureManager.getStructurePermission(structureId, myResolvedUser);
              if (!permission.includes(PermissionLevel.VIEW))
                inserters.add(row.getRowId());
            }
          }
        }
        return true;
      }
    });
    // Empty sets are stored as null, which filterForest, hasHiddenRowsOrGenerators and
    // isItemsVisibilityChanged test for.
    myInvisibleStructureInserters = inserters.isEmpty() ? null : inserters;
    myInsertedStructures = structures.isEmpty() ? null : structures;
  }

  @NotNull
  private Forest filterForest(Forest forest) {
    Forest result = forest;
    // Rows from invisible structures are removed first, and the invisible-row check then runs only
    // on the rows that remain.
    if (myInvisibleStructureInserters != null) {
      LongSet rowsFromInvisibleStructures = getRowsFromInvisibleStructures(forest.getRows());
      if (!rowsFromInvisibleStructures.isEmpty()) {
        result = result.filterHardest(new NotContainedIn(rowsFromInvisibleStructures));
        ((ArrayForest) result).makeImmutable();
      }
    }
    LongSet invisible = getInvisibleRows(result.getRows());
    if (!invisible.isEmpty()) {
      result = result.filterSoft(new NotContainedIn(invisible));
      ((ArrayForest) result).makeImmutable();
    }
    return result;
  }

  @SuppressWarnings({"unchecked"})
  private static class NotContainedIn extends La<Long, Boolean> {
    private final LongSet mySet;

    public NotContainedIn(LongSet set) {
      mySet = set;
    }

    public Boolean la(Long argument) {
      return !mySet.contains(argument);
    }
  }

  /**
   * A row is reported when any nonzero entry of its provenance, taken from the nested source's
   * latest meta, is an invisible inserter; for example provenance [0, 17] with 17 in the set
   * reports the row. An empty set is returned when the nested source is not transforming and so
   * has no provenance.
   */
  private LongSet getRowsFromInvisibleStructures(LongList rows) {
    assert isLocked();
    assert myInvisibleStructureInserters != null && myInvisibleStructureInserters.size() > 0;
    ForestSource forestSource = accessSource();
    if (!(forestSource instanceof AbstractTransformingForestSource))
      return LongSet.EMPTY;

    AbstractTransformingForestSource atfs = (AbstractTransformingForestSource) forestSource;
    assert atfs.isLocked();
    ForestGenerationMeta meta = atfs.copyLatestMeta();

    LongOpenHashSet found = new LongOpenHashSet();
    for (LongIterator rowIt : rows) {
      LongList provenance = meta.getProvenance(rowIt.value());
      for (LongIterator provenanceIt : provenance) {
        if (provenanceIt.value() != 0 && myInvisibleStructureInserters.contains(provenanceIt.value())) {
          found.add(rowIt.value());
          break;
        }
      }
    }
    return found;
  }

  /**
   * Any generator row among the rows also returns true, so the incremental paths fall back to a
   * full rebuild, which recomputes the inserter sets.
   */
  private boolean hasHiddenRowsOrGenerators(LongList rows) {
    LongSet invisible = getInvisibleRows(rows);
    if (!invisible.isEmpty()) return true;
    if (myInvisibleStructureInserters != null) {
      LongSet rowsFromInvisibleStructures = getRowsFromInvisibleStructures(rows);
      if (!rowsFromInvisibleStructures.isEmpty()) return true;
    }
    GeneratorDetector generatorDetector = new GeneratorDetector();
    myRowManager.scanRows(rows.iterator(), false, new LongArray(), generatorDetector);
    return generatorDetector.isGeneratorFound();
  }

  /**
   * la returns false for a generator row; the flag reflects the most recent row passed to la.
   */
  private static class GeneratorDetector extends La<StructureRow, Boolean> {
    private boolean myGeneratorFound = false;

    @Override
    public Boolean la(StructureRow row) {
      myGeneratorFound = RowUtil.isGenerator(row);
      return !myGeneratorFound;
    }

    public boolean isGeneratorFound() {
      return myGeneratorFound;
    }
  }

  @NotNull
  private LongSet getInvisibleRows(LongList rows) {
    return myPermissionsHelper.getInvisibleRows(rows, myResolvedUser);
  }

  /**
   * Single-row form of getInvisibleRows, used by beforeSubtreeRemoved for a parent row.
   */
  private boolean isInvisible(long row) {
    LongSet invisibleRows = myPermissionsHelper.getInvisibleRows(LongArray.create(row), myResolvedUser);
    return !invisibleRows.isEmpty();
  }

  /**
   * Any non-empty item update counts as an update regardless of the source, and item version
   * updates are always requested.
   */
  protected HasUpdateChecker createHasUpdateChecker(final VersionedForest latest) {
    assert isLocked();
    // forest is the same, but its visibility may have changed for the user
    return new AbstractTransformingForestSource.HasUpdateChecker() {
      public boolean hasUpdate(@Nullable ItemVersionUpdate update, AbstractTransformingForestSource.UpdateCheckContext context) {
        return update != null && !update.isEmptyUpdate();
      }

      public boolean isItemVersionUpdateNeeded() {
        return true;
      }
    };
  }

  /**
   * Returns null when the nested source is not transforming.
   */
  protected ForestGenerationMeta copyLatestMeta() {
    assert isLocked();
    ForestSource source = accessSource();
    if (source instanceof AbstractTransformingForestSource) {
      AbstractTransformingForestSource atfs = (AbstractTransformingForestSource) source;
      assert atfs.isLocked();
      return atfs.copyLatestMeta();
    }
    return null;
  }

  /**
   * Checks that the user may see the added rows, then passes the update to the source forest.
   */
  @NotNull
  public UpdateResult apply(final Update update, final Map<String, Object> parameters) {
    // Runs inside refreshed, so the user and the filtered forest are current when checked; the
    // update is delegated to the source only if the user resolves and every Add passes the
    // checker.
    return refreshed(new Supplier<UpdateResult>() {
      public UpdateResult get() {
        if (!resolveUser()) {
          return UpdateResultImpl.errors(StructureError.ACTING_USER_NOT_FOUND.withMessage("Cannot resolve user " +
              myUserKey + "."));
        }
        UpdateResult result = checkPermissions(accessTransformedVersionedForest().getForest(), update, parameters);
        // checkPermissions returns null when all checks pass, so only an error result stops the
        // update here.
        if (result != null && !(result instanceof UpdateResult.Success)) return result;
        ForestSource forestSource = accessSource();
        if (!(forestSource instanceof UpdatableForestSource)) {
          return UpdateResultImpl.errors(StructureError.INTERNAL_ERROR.withMessage("Source forest is not updatable: " + forestSource + "."));
        }
        return ((UpdatableForestSource) forestSource).apply(update, parameters);
      }
    });
  }

  @NotNull
  @Override
  public UpdateResult applyUndoRedo(@NotNull final LongList batchIds, final boolean undo) {
    // Undo and redo are delegated with no permission check; a source that is not transforming
    // gives INTERNAL_ERROR.
    return refreshed(new Supplier<UpdateResult>() {
      public UpdateResult get() {
        ForestSource forestSource = accessSource();
        if (!(forestSource instanceof AbstractTransformingForestSource)) {
          return UpdateResultImpl.errors(StructureError.INTERNAL_ERROR.withMessage("Source forest is not updatable: " + forestSource + "."));
        }
        AbstractTransformingForestSource transformingSource = (AbstractTransformingForestSource) forestSource;
        return transformingSource.applyUndoRedo(batchIds, undo);
      }
    });
  }

  /**
   * A StructureException from the visitor becomes an error result; null means every check passed.
   */
  private UpdateResult checkPermissions(Forest forest, Update update, Map<String, Object> parameters) {
    try {
      update.accept(new UpdatePermissionsChecker(forest, parameters));
      return null;
    } catch (StructureException e) {
      return UpdateResultImpl.errors(e);
    }
  }

  private class UpdatePermissionsChecker extends UpdateSanityCheck {
    public UpdatePermissionsChecker(Forest forest, Map<String, Object> update) {
      super(forest, update);
    }

    /**
     * After the base sanity checks, the first invisible row of the added fragment is reported as
     * not accessible, naming its item id.
     */
    public void visit(@NotNull Update.Add add) throws StructureException {
      assert myUserValid : myUserKey;
      super.visit(add);
      LongArray invisible = new LongArray();
      myPermissionsHelper.collectInvisibleRows(add.getFragment(), myResolvedUser, invisible);
      if (!invisible.isEmpty()) {
        long rowId = invisible.get(0);
        StructureRow row = add.getFragment().getRow(rowId);
        throw StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forRow(rowId)
          .withMessage("No access to item " + row.getItemId() + ".");
      }
    }
  }

  /**
   * Delegates to a nested transforming source, otherwise returns the empty source.
   */
  protected ForestSource getSkeleton() {
    ForestSource source = getSource();
    if (source instanceof AbstractTransformingForestSource) {
      return ((AbstractTransformingForestSource) source).getSkeleton();
    } else {
      return EmptyForestSource.EMPTY;
    }
  }

  /**
   * Returns provenance of the row.
   */
  @Override
  public LongList accessProvenance(long rowId) throws MissingRowException {
    // Without a nested TransformingForestSource, the provenance is the one-element list [0]; the
    // methods below fall back to empty values or null likewise.
    ForestSource source = accessSource();
    if (source instanceof TransformingForestSource)
      return ((TransformingForestSource)source).accessProvenance(rowId);
    return LongArray.create(0);
  }

  @Override
  public LongIntMap accessInserterAttachments() {
    ForestSource source = accessSource();
    if (source instanceof TransformingForestSource)
      return ((TransformingForestSource)source).accessInserterAttachments();
    return new LongIntEmptyMap();
  }

  @Override
  public ForestSource accessSkeleton() {
    ForestSource source = accessSource();
    if (source instanceof TransformingForestSource)
      return ((TransformingForestSource)source).accessSkeleton();
    return EmptyForestSource.EMPTY;
  }

  @Override
  public VersionedForest accessSkeletonVersionedForest() {
    ForestSource source = accessSource();
    if (source instanceof TransformingForestSource)
      return ((TransformingForestSource)source).accessSkeletonVersionedForest();
    return VersionedForest.EMPTY;
  }

  @Override
  public String describeSkeleton() {
    ForestSource source = accessSource();
    if (source instanceof TransformingForestSource)
      return ((TransformingForestSource)source).describeSkeleton();
    return null;
  }

  /**
   * Only Add changes can fail; moves, removals and reorders of a fully visible forest are accepted
   * as they are.
   */
  private class AddVerifier implements ForestChange.Visitor {
    private boolean myFailed;

    public boolean isFailed() {
      return myFailed;
    }

    public void visit(ForestChange.Add add) {
      if (hasHiddenRowsOrGenerators(add.getAddedForest().getRows()))
        myFailed = true;
    }

    public void visit(ForestChange.Move move) {
    }

    public void visit(ForestChange.Remove remove) {
    }

    public void visit(ForestChange.Reorder reorder) {
    }
  }

  /**
   * Use instance of this class for applying changes to filtered forest.
   * Hierarchy changes may become interpreted in different way than expected, because not all of the changed rows
   * are visible to the user. In such cases the filtered forest and applicator fail and myFailed is set to true.
   */
  private class FilteredForestApplicator implements ForestChange.Visitor, ForestChangeEventHandler {
    private final ArrayForest myForest;
    private boolean myFailed;

    public FilteredForestApplicator(ArrayForest forest) {
      myForest = forest;
    }

    /**
     * Fails when the added rows need filtering, or when a positive under or after anchor is
     * missing from the filtered forest, since the insert position then cannot be reproduced.
     */
    public void visit(ForestChange.Add add) {
      assert !myFullyVisible;
      Forest addedForest = add.getAddedForest();
      try {
        if (hasHiddenRowsOrGenerators(addedForest.getRows())) {
          myFailed = true;
          return;
        }
        long under = add.getUnder();
        long after = add.getAfter();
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
        myFailed = true;
      }
    }

    public void visit(ForestChange.Move move) {
      assert !myFullyVisible;
      long after = move.getAfter();
      if (after > 0 && myForest.indexOf(after) < 0) {
        myFailed = true;
        return;
      }
      try {
        for (LongIterator rowIt : move.getMovedRows()) {
          boolean foundRow = myForest.moveSubtree(rowIt.value(), move.getUnder(), after, this);
          // myFailed may be set by the beforeSubtreeRemoved callback while moveSubtree runs.
          if (myFailed) return;
          if (!foundRow) {
            myFailed = true;
            return;
          }
          // Each following moved row goes after the previous one, keeping their order: moving [5,
          // 6] after 3 places 5 after 3 and 6 after 5.
          after = rowIt.value();
        }
      } catch (StructureException e) {
        myFailed = true;
      }
    }

    public void visit(ForestChange.Remove remove) {
      assert !myFullyVisible;
      for (LongIterator rowIt : remove.getRemovedRows()) {
        // An empty result means the row is not in the filtered forest, so the change cannot be
        // replayed.
        Forest removed = myForest.removeSubtree(rowIt.value(), this);
        if (removed.isEmpty()) {
          myFailed = true;
          break;
        }
      }
    }

    public void visit(ForestChange.Reorder reorder) {
      assert !myFullyVisible;
      long under = reorder.getUnder();
      // The parent must be present when positive; a RuntimeException from apply also marks
      // failure.
      if (under > 0) {
        if (myForest.indexOf(under) < 0) {
          myFailed = true;
          return;
        }
      }
      try {
        reorder.apply(myForest);
      } catch (RuntimeException e) {
        myFailed = true;
      }
    }

    /**
     * Fails when the removed subtree is the last child of a parent the user cannot see. Example:
     * parent at index 4, depth 1; removed row at index 5, depth 2; row at toIndex of depth 1; the
     * parent is left childless, and if it is invisible the replay fails and a full rebuild
     * follows.
     */
    public void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree) {
      int depth = forest.getDepth(fromIndex);
      if (depth == 0)
        return; // removing root - does not matter
      assert fromIndex > 0 : fromIndex;
      int previousDepth = forest.getDepth(fromIndex - 1);
      if (previousDepth >= depth)
        return; // previous row at the same level or higher, not our issue
      // The end of the forest counts as depth 0, i.e. no more children follow.
      int nextDepth = toIndex >= forest.size() ? 0 : forest.getDepth(toIndex);
      if (nextDepth >= depth)
        return; // there are other children of the selected row

      // check if the parent of the removed node is visible to the user
      assert previousDepth == depth - 1 : previousDepth + " " + depth + " " + fromIndex;
      long parentRow = forest.getRow(fromIndex - 1);
      if (isInvisible(parentRow)) {
        myFailed = true;
      }
    }

    public void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest) {
    }

    public boolean isFailed() {
      return myFailed;
    }

    public ArrayForest getForest() {
      return myForest;
    }
  }
}
