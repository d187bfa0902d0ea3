package com.almworks.jira.structure.forest;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.action.ActionResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A forest kept in memory that takes actions: added fragments get new rows (transient or persistent, as set at
 * creation), and the last changes are kept for incremental updates. Used for skeletons built on the fly and for
 * clipboards.
 */
public class SimpleForestSource implements ForestSource {
  private final RowManager myRowManager;
  private final boolean myTransientRows;
  private final ArrayForest myForest = new ArrayForest();
  /** Each change with the version it was made on, oldest first. */
  private final List<ForestChange> myChanges = new ArrayList<>();
  /**
   * Runs parallel to myChanges: entry i is the version the forest had just before change i. So an
   * update from that version is changes i to the end.
   */
  private final List<DataVersion> myChangedVersions = new ArrayList<>();
  /**
   * Zero or a negative value keeps no changes, so any older version gets a full update.
   */
  private int myMaxChanges = 100;
  /**
   * The runtime signature sets versions from this instance apart from those of other sources.
   */
  private DataVersion myVersion = new DataVersion(StructureUtil.createRuntimeSignature(), 1);
  private VersionedForest myLatest;

  public SimpleForestSource(RowManager rowManager, boolean transientRows) {
    myRowManager = rowManager;
    myTransientRows = transientRows;
  }

  /** How many last changes are kept for incremental updates; older versions get the full forest. */
  public synchronized void setMaxChanges(int maxChanges) {
    myMaxChanges = maxChanges;
    trimChanges();
  }

  @NotNull
  @Override
  public synchronized VersionedForest getLatest() {
    if (myLatest == null) {
      // A copy, so later changes to myForest do not show in a forest already handed out. It is
      // cached until the next change.
      myLatest = new VersionedForest(myForest.copy().makeImmutable(), myVersion);
    }
    return myLatest;
  }

  @Override
  public synchronized boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    // Any other version counts, including one with a different signature.
    return !sinceVersion.equals(myVersion);
  }

  @NotNull
  @Override
  public synchronized DataVersion getCurrentVersion() {
    return myVersion;
  }

  @NotNull
  @Override
  public synchronized VersionedForestUpdate getUpdate(@NotNull DataVersion fromVersion) {
    VersionedForest latest = getLatest();
    if (fromVersion.equals(myVersion)) {
      return new VersionedForestUpdate.Incremental(latest, Collections.emptyList());
    }
    // Versions that trimChanges dropped are not found, and the caller gets the full forest.
    int i = myChangedVersions.indexOf(fromVersion);
    if (i >= 0) {
      // Copied, so later trimming of myChanges does not alter the update handed out.
      return new VersionedForestUpdate.Incremental(latest, new ArrayList<>(myChanges.subList(i, myChanges.size())));
    }
    return new VersionedForestUpdate.Full(latest);
  }

  @NotNull
  @Override
  public synchronized ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // A dry run maps rows to made-up ids and changes nothing.
    boolean dryRun = StructureUtil.getSingleParameterBoolean(parameters, "dryRun");
    Applier applier = new Applier(dryRun);
    action.accept(applier);
    return ActionResults.success(applier.myReplacements);
  }

  private void changed(ForestChange change) {
    myChanges.add(change);
    // The version before the change is recorded, then the version is bumped; getUpdate depends on
    // this order.
    myChangedVersions.add(myVersion);
    myVersion = myVersion.increment();
    // Drops the cached forest, so getLatest copies the changed one.
    myLatest = null;
    trimChanges();
  }

  private void trimChanges() {
    // Drops the oldest changes first, together with their versions, so both lists stay the same
    // length.
    while (myChanges.size() > Math.max(0, myMaxChanges)) {
      myChanges.remove(0);
      myChangedVersions.remove(0);
    }
  }

  /**
   * An explicit after wins. With only before given, the row preceding it among its siblings is
   * used. If before is not in the forest, the fragment goes first (0).
   */
  private long afterOf(long under, long after, long before) {
    if (after != 0 || before == 0) return after;
    int index = myForest.indexOf(before);
    return index < 0 ? 0 : myForest.getPrecedingSiblingForIndex(index);
  }

  private class Applier implements ForestAction.Visitor {
    private final boolean myDryRun;
    private LongLongHppcOpenHashMap myReplacements;

    Applier(boolean dryRun) {
      myDryRun = dryRun;
    }

    @Override
    public void visit(@NotNull ForestAction.Add add) throws StructureException {
      ItemForest fragment = add.getFragment();
      Forest interim = fragment.getForest();
      LongArray rows = new LongArray(interim.size());
      for (LongIterator it : interim.getRows()) {
        long rowId = it.value();
        StructureRow row = fragment.getRow(rowId);
        // Dry-run ids are -100 - |rowId|, for example 5 -> -105 and -5 -> -105. They never equal
        // rowId, so every row is reported as replaced.
        long newRowId = myDryRun ? -100 - Math.abs(rowId)
          : myTransientRows ? myRowManager.createTransientRow(row.getItemId(), row.getSemantics(), 0, 0)
          : myRowManager.createRow(row.getItemId(), row.getSemantics());
        rows.add(newRowId);
        // Only changed ids are reported. If there are none, the map stays null and the shared
        // success result is returned.
        if (newRowId != rowId) {
          if (myReplacements == null) myReplacements = new LongLongHppcOpenHashMap();
          myReplacements.put(rowId, newRowId);
        }
      }
      if (myDryRun) return;
      // The new ids keep the fragment's depths, row for row.
      ArrayForest inserted = new ArrayForest(rows, new IntArray(interim.getDepths()), true);
      long under = add.getUnder();
      long after = afterOf(under, add.getAfter(), add.getBefore());
      myForest.mergeForest(inserted, under, after);
      changed(ForestChange.add(under, after, inserted));
    }

    @Override
    public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
      // The cast selects the Add overload instead of calling this method again.
      visit((ForestAction.Add) copy);
    }

    @Override
    public void visit(@NotNull ForestAction.Move move) throws StructureException {
      LongList moved = move.getRowIds();
      // Every row is checked before any is moved, so a missing row fails the whole action, dry run
      // included.
      for (LongIterator it : moved) {
        if (!myForest.containsRow(it.value()))
          throw StructureErrors.INVALID_FOREST_OPERATION.forRow(it.value()).withMessage("no row " + it.value());
      }
      if (myDryRun) return;
      long under = move.getUnder();
      long after = afterOf(under, move.getAfter(), move.getBefore());
      // Each row goes right after the one moved before it, so the given order is kept. Example:
      // [x, y] after a gives a, x, y.
      long prev = after;
      for (LongIterator it : moved) {
        myForest.moveSubtree(it.value(), under, prev);
        prev = it.value();
      }
      changed(ForestChange.move(under, after, new LongArray(moved)));
    }

    @Override
    public void visit(@NotNull ForestAction.Remove remove) throws StructureException {
      // A dry-run removal neither checks rows nor reports anything.
      if (myDryRun) return;
      LongArray removed = new LongArray();
      for (LongIterator it : remove.getRowIds()) {
        if (myForest.containsRow(it.value())) {
          // Rows not in the forest are skipped. A row's whole subtree is removed and recorded.
          removed.addAll(myForest.removeSubtree(it.value()).getRows());
        }
      }
      // If nothing was removed, the version stays the same.
      if (!removed.isEmpty()) changed(ForestChange.remove(removed));
    }
  }
}
