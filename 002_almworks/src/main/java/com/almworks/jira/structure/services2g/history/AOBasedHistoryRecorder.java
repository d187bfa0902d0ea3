/*
 * Collects structure change lists per thread inside nested batches. When the outermost batch ends,
 * it writes one history entry per structure, with change, issue-index and project-index rows,
 * through AOHelper, and then notifies batch listeners. Changes first go into a per-structure
 * buffer. commitChanges moves them to a committed list and cancelChanges drops them. Before
 * writing, consecutive changes that continue each other are merged. Calls made outside a batch are
 * ignored. Every stored row is keyed by a hid built from structure id and version, and
 * clearHistory deletes by ranges of that key.
 */
package com.almworks.jira.structure.services2g.history;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIntIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongObjListMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.services2g.Encoder;
import com.almworks.jira.structure.services2g.entity.HistoryChangeAO;
import com.almworks.jira.structure.services2g.entity.HistoryEntryAO;
import com.almworks.jira.structure.services2g.entity.HistoryIssueAO;
import com.almworks.jira.structure.services2g.entity.HistoryProjectAO;
import com.almworks.jira.structure.services2g.sync.RunningSyncInstanceId;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.db.AOHelper;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.ao.DBParam;

public class AOBasedHistoryRecorder implements HistoryRecorder {
  private final AOHelper myActiveObjects;
  private final RowManager myRowManager;
  /**
   * Copy-on-write, so listeners can be added or removed while endBatch iterates over a snapshot.
   */
  private final CopyOnWriteArrayList<HistoryRecorder.BatchListener> myBatchListeners =
    new CopyOnWriteArrayList<HistoryRecorder.BatchListener>();
  /**
   * Each thread has its own batch, so batches on different threads never share buffers.
   */
  private final ThreadLocal<Batch> myBatch = new ThreadLocal<Batch>();

  public AOBasedHistoryRecorder(AOHelper ao, RowManager rowManager) {
    myActiveObjects = ao;
    myRowManager = rowManager;
  }

  @Override
  public void startBatch() {
    // Nested calls reuse the thread's batch and only raise its depth. Every startBatch must be
    // matched by one endBatch.
    Batch batch = this.myBatch.get();
    if (batch == null) {
      batch = new Batch();
      this.myBatch.set(batch);
    }
    batch.depth++;
  }

  @Override
  public void addChanges(long structureId, List<HistoryEntry.Change> changes) {
    // Null or empty lists are ignored, and so are calls outside a batch.
    if (changes == null || changes.isEmpty())
      return;
    Batch batch = this.myBatch.get();
    if (batch == null)
      return;
    // lget returns the value found by the preceding containsKey, so the lookup is not repeated.
    // The list stored here is a copy, so appending never changes the caller's list.
    if (batch.buffer.containsKey(structureId)) {
      batch.buffer.lget().addAll(changes);
    } else {
      batch.buffer.put(structureId, new ArrayList<HistoryEntry.Change>(changes));
    }
  }

  @Override
  public void commitChanges(long structureId, int oldVersion, int newVersion) {
    Batch batch = this.myBatch.get();
    if (batch == null)
      return;
    // there might be committed changes that belong to a previous version. Save them
    if (batch.versions.containsKey(structureId) && batch.versions.lget() != oldVersion) {
      saveEntry(structureId, batch.versions.lget(), batch);
    }

    commitBuffer(structureId, oldVersion, newVersion, batch);
  }

  /**
   * prevVersions is set only when a structure gets its first committed list, so merged commits
   * keep the earliest starting version.
   */
  private void commitBuffer(long structureId, int oldVersion, int newVersion, Batch batch) {
    List<HistoryEntry.Change> buffer = batch.buffer.remove(structureId);
    if (buffer != null) {
      if (batch.committed.containsKey(structureId)) {
        batch.committed.lget().addAll(buffer);
      } else {
        batch.committed.put(structureId, buffer);
        batch.prevVersions.put(structureId, oldVersion);
      }
    }
    // This is updated even when nothing was buffered, so endBatch still visits the structure, and
    // saveEntry then yields null.
    batch.versions.put(structureId, newVersion);
  }

  @Override
  public void cancelChanges(long structureId) {
    Batch batch = this.myBatch.get();
    if (batch == null)
      return;
    // Only uncommitted changes are dropped; lists that commitChanges already moved stay.
    batch.buffer.remove(structureId);
  }

  @Override
  public void endBatch() {
    Batch batch = this.myBatch.get();
    // An endBatch with no open batch does nothing.
    if (batch == null)
      return;
    batch.depth--;
    if (batch.depth == 0) {
      // The thread-local is cleared before writing, so an exception while saving leaves no stale
      // batch on the thread. Any changes that listeners add also run outside a batch and are
      // ignored.
      this.myBatch.remove();
      LongObjListMap<HistoryEntry> entries = new LongObjListMap<HistoryEntry>();
      for (LongIntIterator it : batch.versions) {
        // saveEntry returns null when a structure's commits carried no changes, so listeners may
        // receive null entries.
        HistoryEntry entry = saveEntry(it.left(), it.right(), batch);
        entries.put(it.left(), entry);
      }
      for (HistoryRecorder.BatchListener listener : this.myBatchListeners) {
        listener.onEndBatch(entries);
      }
    }
  }

  /**
   * Writes a structure's committed changes as one entry from prevVersion to version and removes
   * them from the batch. The timestamp is taken at save time. Returns null when nothing was
   * committed.
   */
  private HistoryEntry saveEntry(long structureId, int version, Batch batch) {
    HistoryEntry entry = null;
    List<HistoryEntry.Change> changes = batch.committed.remove(structureId);
    if (changes != null) {
      optimizeChanges(changes);

      // This holds because commitBuffer sets prevVersions whenever it creates a committed list.
      assert batch.prevVersions.containsKey(structureId);
      int prevVersion = batch.prevVersions.get(structureId);

      entry =
        new HistoryEntry(structureId, version, prevVersion, System.currentTimeMillis(), batch.userKey, batch.synchronizer,
          Collections.unmodifiableList(changes));

      writeEntry(entry);
      writeIndexes(entry);
    }
    return entry;
  }

  @Override
  public void restoreEntry(HistoryEntry entry) {
    // Writes a prepared entry exactly as given, bypassing batches, merging and listeners, so the
    // entry's own timestamp, user and synchronizer are stored.
    writeEntry(entry);
    writeIndexes(entry);
  }

  /**
   * Folds each change into the last kept change when it continues it, and removes the folded one.
   * For example, [A, B, C] where B continues A and C does not becomes [A+B, C]. The list must be
   * mutable; lists from addChanges are ArrayList copies.
   */
  private void optimizeChanges(List<HistoryEntry.Change> changes) {
    if (changes.size() <= 1)
      return;
    Iterator<HistoryEntry.Change> it = changes.iterator();
    HistoryEntry.Change last = it.next();
    while (it.hasNext()) {
      HistoryEntry.Change change = it.next();
      if (isContiguous(last, change)) {
        combine(last, change);
        it.remove();
      } else {
        last = change;
      }
    }
  }

  private boolean isContiguous(HistoryEntry.Change last, HistoryEntry.Change change) {
    if (last.getOperation() != change.getOperation())
      return false;
    // A move or remove continues the previous one when both take rows from the same path and the
    // same anchor. A move must also go to the same path, right after the last root the previous
    // change moved.
    if (last.getOperation() == HistoryEntry.Operation.MOVE || last.getOperation() == HistoryEntry.Operation.REMOVE) {
      return last.getPathFrom().equals(change.getPathFrom()) && last.getAfterFrom().equals(change.getAfterFrom())
        && (last.getOperation() == HistoryEntry.Operation.REMOVE || (last.getPathTo().equals(change.getPathTo()) && !change.getAfterTo().isEmpty() && StructureUtil
        .lastOrZero(last.getForest().getRoots()) == StructureUtil.lastOrZero(change.getAfterTo())));
    } else {
      // Any other operation needs only the same target path and a non-empty afterTo whose last
      // value matches the previous change's last root.
      return last.getPathTo().equals(change.getPathTo()) && !change.getAfterTo().isEmpty() && StructureUtil
        .lastOrZero(last.getForest().getRoots()) == StructureUtil.lastOrZero(change.getAfterTo());
    }
  }

  /**
   * Mutates the earlier change in place, appending the new change's forest and, when present, its
   * original rows. The casts require an ArrayForest and a LongArray; any other type fails with
   * ClassCastException.
   */
  private void combine(HistoryEntry.Change last, HistoryEntry.Change change) {
    ((ArrayForest) last.getForest()).append(change.getForest());
    if (last.getOriginalRows() != null) {
      ((LongArray) last.getOriginalRows()).addAll(change.getOriginalRows());
    }
  }

  private void writeEntry(HistoryEntry entry) {
    // The entry row takes the hid as its id, and every change row stores the same hid in C_HID to
    // link back to it.
    long hid = HistoryUtil.hid(entry.getStructure(), entry.getVersion());
    myActiveObjects.create(HistoryEntryAO.class, new DBParam("C_ID", hid),
      new DBParam("C_PREV_VERSION", entry.getPrevVersion()),
      new DBParam("C_TIMESTAMP", entry.getTimestamp()),
      new DBParam("C_USER_KEY", entry.getUserKey()),
      new DBParam("C_SYNCHRONIZER", entry.getSynchronizer())
    );
    for (HistoryEntry.Change c : entry.getChanges()) {
      // A direction of 0 is stored as null.
      myActiveObjects.create(HistoryChangeAO.class, new DBParam("C_HID", hid),
        new DBParam("C_OPERATION", HistoryEntryIO.encodeOperation(c.getOperation())),
        new DBParam("C_FOREST", Encoder.encodeForest(c.getForest())),
        new DBParam("C_PATH_FROM", Encoder.encodeLongList(c.getPathFrom())),
        new DBParam("C_AFTER_FROM", Encoder.encodeLongList(c.getAfterFrom())),
        new DBParam("C_PATH_TO", Encoder.encodeLongList(c.getPathTo())),
        new DBParam("C_AFTER_TO", Encoder.encodeLongList(c.getAfterTo())),
        new DBParam("C_DIRECTION", c.getDirection() == 0 ? null : Integer.valueOf(c.getDirection())),
        new DBParam("C_ORIGINAL_ROWS", Encoder.encodeLongList(c.getOriginalRows()))
      );
    }
  }

  /**
   * Writes one index row per distinct issue and one per distinct project found in any change's
   * forest. The sets remove duplicates across changes.
   */
  private void writeIndexes(HistoryEntry entry) {
    LongOpenHashSet issueIds = new LongOpenHashSet();
    LongOpenHashSet projectIds = new LongOpenHashSet();
    for (HistoryEntry.Change c : entry.getChanges()) {
      for (LongIterator it : c.getForest().getRows()) {
        try {
          // Rows that no longer exist raise MissingRowException and are skipped, and so are items
          // that are not issues. An issue without a project id adds only its issue row.
          StructureRow row = myRowManager.getRow(it.value(), true);
          ItemIdentity itemId = row.getItemId();
          if (CoreIdentities.isIssue(itemId)) {
            issueIds.add(itemId.getLongId());
            Long projectId = (Long) JiraFunc.ISSUE_PROJECTID.la(row.getItem(Issue.class));
            if (projectId != null)
              projectIds.add(projectId);
          }
        } catch (MissingRowException ignored) {
        }
      }
    }

    long hid = HistoryUtil.hid(entry.getStructure(), entry.getVersion());
    for (LongIterator it : issueIds.iterator()) {
      myActiveObjects.create(HistoryIssueAO.class, new DBParam("C_HID", hid),
        new DBParam("C_ISSUE_ID", it.value())
      );
    }
    for (LongIterator it : projectIds.iterator()) {
      myActiveObjects.create(HistoryProjectAO.class, new DBParam("C_HID", hid),
        new DBParam("C_PROJECT_ID", it.value())
      );
    }
  }

  @Override
  public void clearHistory(long structureId) {
    // Deletes from hid(structureId, 0) up to, but excluding, hid(structureId + 1, 0), relying on
    // hid placing all versions of one structure inside that range.
    clearHistory(HistoryUtil.hid(structureId, 0), HistoryUtil.hid(structureId + 1, 0));
  }

  @Override
  public void clearHistory(long structureId, int versionFrom, int versionTo) {
    // versionTo is exclusive, because whereLt keeps rows at hid(structureId, versionTo).
    clearHistory(HistoryUtil.hid(structureId, versionFrom), HistoryUtil.hid(structureId, versionTo));
  }

  /**
   * Index and change rows are deleted before the entry rows that share their hid.
   */
  private void clearHistory(long fromHid, long toHid) {
    myActiveObjects.delete(HistoryIssueAO.class, AOHelper.whereGtEq("C_HID", fromHid),
      AOHelper.whereLt("C_HID", toHid));
    myActiveObjects.delete(HistoryProjectAO.class, AOHelper.whereGtEq("C_HID", fromHid),
      AOHelper.whereLt("C_HID", toHid));
    myActiveObjects.delete(HistoryChangeAO.class, AOHelper.whereGtEq("C_HID", fromHid),
      AOHelper.whereLt("C_HID", toHid));
    myActiveObjects.delete(HistoryEntryAO.class, AOHelper.whereGtEq("C_ID", fromHid),
      AOHelper.whereLt("C_ID", toHid));
  }

  @Override
  public void addBatchListener(HistoryRecorder.BatchListener listener) {
    this.myBatchListeners.add(listener);
  }

  @Override
  public void removeBatchListener(HistoryRecorder.BatchListener listener) {
    this.myBatchListeners.remove(listener);
  }

  /**
   * Per-thread batch state. buffer holds uncommitted changes and committed holds those ready to
   * save. versions holds each structure's latest new version, and prevVersions the starting
   * version of its pending entry.
   */
  private static class Batch {
    int depth = 0;
    /**
     * These are captured when the outermost batch is created, so every entry that batch saves
     * records the same user key and synchronizer.
     */
    String userKey = StructureAuth.getUserKey();
    Long synchronizer = RunningSyncInstanceId.get();
    LongObjHppcOpenHashMap<List<HistoryEntry.Change>> buffer = new LongObjHppcOpenHashMap<List<HistoryEntry.Change>>();
    LongObjHppcOpenHashMap<List<HistoryEntry.Change>> committed =
      new LongObjHppcOpenHashMap<List<HistoryEntry.Change>>();
    LongIntHppcOpenHashMap versions = new LongIntHppcOpenHashMap();
    LongIntHppcOpenHashMap prevVersions = new LongIntHppcOpenHashMap();
  }
}
