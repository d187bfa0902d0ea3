/*
 * Records structure change history in per-thread batches and writes it to database tables through
 * Active Objects. A caller opens a batch with startBatch, adds changes per structure with
 * addChanges, then confirms them with commitChanges or drops them with cancelChanges. Nested
 * startBatch/endBatch pairs share one batch through a depth counter. Committed changes for
 * consecutive versions of a structure collect into one pending entry. That entry is saved when the
 * version chain breaks or when the outermost endBatch runs, which also hands the saved entries to
 * batch listeners. Saving merges adjacent changes, then writes the entry row, one row per change
 * and issue/project index rows, all under the same history id.
 */
package com.almworks.jira.structure.structure.history;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIntIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongObjListMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.anonymize.StructureAnonymizeEntity;
import com.almworks.jira.structure.anonymize.StructureUserKeyChangeHandler;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryEntry.Change;
import com.almworks.jira.structure.api.structure.history.HistoryEntry.Operation;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.HistoryChangeAO;
import com.almworks.jira.structure.db.HistoryEntryAO;
import com.almworks.jira.structure.db.HistoryIssueAO;
import com.almworks.jira.structure.db.HistoryProjectAO;
import com.almworks.jira.structure.structure.Encoder;
import com.almworks.jira.structure.sync.RunningSyncInstanceId;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedHistoryRecorder implements HistoryRecorder, StructureUserKeyChangeHandler {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedHistoryRecorder.class);

  private final StructurePluginHelper myHelper;
  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDatabaseProvider;
  private final RowManager myRowManager;
  /**
   * Listeners sit in a copy-on-write list, so endBatch can iterate it while other threads add or
   * remove listeners.
   */
  private final CopyOnWriteArrayList<BatchListener> myBatchListeners = new CopyOnWriteArrayList<>();
  /**
   * The statement text is built lazily from the entry table name; changeUserKey uses it to replace
   * one author key with another.
   */
  private final StrongLazyReference<String> mySqlUpdateUserKey;
  /**
   * Each thread has its own batch, so concurrent requests never mix their changes; the value is
   * removed when the outermost batch ends.
   */
  private final ThreadLocal<Batch> myBatch = new ThreadLocal<>();

  /**
   * Pending history of one thread, with every map keyed by structure id. Author and synchronizer
   * are read once, when the batch is created, so each entry saved from it carries the values
   * current at the first startBatch. buffer holds added but uncommitted changes, committed holds
   * the changes of the current version span, versions holds the last committed toVersion, and
   * prevVersions holds the fromVersion where the span began.
   */
  private static class Batch {
    int depth = 0;
    String userKey = StructureAuth.getUserKey();
    Long synchronizer = RunningSyncInstanceId.get();
    LongObjHppcOpenHashMap<List<Change>> buffer = new LongObjHppcOpenHashMap<>();
    LongObjHppcOpenHashMap<List<Change>> committed = new LongObjHppcOpenHashMap<>();
    LongIntHppcOpenHashMap versions = new LongIntHppcOpenHashMap();
    LongIntHppcOpenHashMap prevVersions = new LongIntHppcOpenHashMap();
  }

  public AOBasedHistoryRecorder(StructurePluginHelper helper, AOHelper activeObjects, StructureDatabaseProvider databaseProvider, RowManager rowManager) {
    myHelper = helper;
    myActiveObjects = activeObjects;
    myDatabaseProvider = databaseProvider;
    myRowManager = rowManager;
    mySqlUpdateUserKey = myActiveObjects.sql("UPDATE %s SET %s = ? WHERE %s = ?",
            HistoryEntryAO.class, "C_USER_KEY", "C_USER_KEY");
  }

  @Override
  public void startBatch() {
    // Only the outermost call creates a batch; inner calls only raise the depth, so endBatch can
    // tell when the outermost one is reached.
    Batch batch = myBatch.get();
    if (batch == null) {
      batch = new Batch();
      myBatch.set(batch);
    }
    batch.depth++;
  }

  @Override
  public void addChanges(long structure, List<Change> changes) {
    // Null or empty lists are ignored, and outside a batch the changes are dropped rather than
    // recorded. Changes for a structure that is already buffered are appended in call order.
    if (changes != null && !changes.isEmpty()) {
      Batch batch = myBatch.get();
      if (batch != null) {
        if (batch.buffer.containsKey(structure)) {
          // lget returns the value found by the containsKey call just above, so those two calls
          // must stay adjacent.
          List<Change> buffer = batch.buffer.lget();
          buffer.addAll(changes);
        } else {
          batch.buffer.put(structure, new ArrayList<>(changes));
        }
      }
    }
  }

  @Override
  public void commitChanges(long structure, int fromVersion, int toVersion) {
    Batch batch = myBatch.get();
    if (batch != null) {
      // If the previous commit for this structure ended at a version other than fromVersion, the
      // chain is broken, and the pending span is saved as its own entry first. Example: commits
      // 5→6 and 6→7 build one entry with version 7 and previous version 5. A following commit 9→10
      // first saves that entry, then starts a new span with previous version 9.
      if (batch.versions.containsKey(structure) && batch.versions.lget() != fromVersion) {
        saveEntry(structure, batch.versions.lget(), batch);
      }
      commitBuffer(structure, fromVersion, toVersion, batch);
    }
  }

  /**
   * Moves the structure's buffered changes into the committed span; only the first commit of a
   * span records fromVersion as the previous version. The version advances to toVersion even when
   * nothing was buffered, so the next chain check compares against it.
   */
  private void commitBuffer(long structure, int fromVersion, int toVersion, Batch batch) {
    List<Change> buffer = batch.buffer.remove(structure);
    if (buffer != null) {
      if (batch.committed.containsKey(structure)) {
        batch.committed.lget().addAll(buffer);
      } else {
        batch.committed.put(structure, buffer);
        batch.prevVersions.put(structure, fromVersion);
      }
    }
    batch.versions.put(structure, toVersion);
  }

  @Override
  public void cancelChanges(long structure) {
    Batch batch = myBatch.get();
    if (batch != null) {
      // Only buffered, uncommitted changes are dropped; changes already committed in this batch
      // stay.
      batch.buffer.remove(structure);
    }
  }

  @Override
  public void endBatch() {
    Batch batch = myBatch.get();
    if (batch != null) {
      batch.depth--;
      if (batch.depth == 0) {
        // Removing the batch before saving means a failure while writing does not leave a stale
        // batch on this thread. Each structure touched by a commit is saved at its last version.
        // The listeners' map holds null for a structure whose committed changes were already saved
        // or never existed.
        myBatch.remove();
        LongObjListMap<HistoryEntry> map = new LongObjListMap<>();
        for (LongIntIterator it : batch.versions) {
          HistoryEntry entry = saveEntry(it.left(), it.right(), batch);
          map.put(it.left(), entry);
        }
        for (BatchListener listener : myBatchListeners) {
          listener.onEndBatch(map);
        }
      }
    }
  }

  /**
   * Takes and removes the committed changes, so each span is written at most once; with none,
   * nothing is written and null is returned. The timestamp is taken at save time, not at commit
   * time.
   */
  private HistoryEntry saveEntry(long structure, int version, Batch batch) {
    List<Change> changes;
    HistoryEntry entry = null;
    changes = batch.committed.remove(structure);
    if (changes != null) {
      optimizeChanges(changes);
      assert batch.prevVersions.containsKey(structure);
      int prevVersion = batch.prevVersions.get(structure);
      entry = new HistoryEntry(structure, version, prevVersion, System.currentTimeMillis(), batch.userKey, batch.synchronizer,
              Collections.unmodifiableList(changes));
      writeEntry(entry);
      writeIndexes(entry);
    }
    return entry;
  }

  @Override
  public void restoreEntry(HistoryEntry entry) {
    // Writes an already built entry as given, without merging its changes.
    writeEntry(entry);
    writeIndexes(entry);
  }

  /**
   * Merges each change into the last kept one when isContiguous holds, removing it from the list;
   * otherwise the later change becomes the new merge target. Example: an ADD of root 10 under path
   * P, then an ADD under P whose afterTo ends in 10, become one ADD whose forest holds both.
   */
  private void optimizeChanges(List<Change> changes) {
    if (changes.size() > 1) {
      Iterator<Change> it = changes.iterator();
      Change last = it.next();
      while (it.hasNext()) {
        Change now = it.next();
        if (isContiguous(last, now)) {
          combine(last, now);
          it.remove();
        } else
          last = now;
      }
    }
  }

  /**
   * Changes with different operations never merge. For any operation other than MOVE or REMOVE,
   * the later change must target the same path and sit right after the last root of the earlier
   * forest; an empty afterTo never continues a change.
   */
  private boolean isContiguous(Change last, Change now) {
    if (last.getOperation() != now.getOperation())
      return false;
    // A MOVE or REMOVE continues the previous one when it takes from the same place: the same
    // source path and the same afterFrom. A MOVE must also go to the same path, right after the
    // previous change's last root.
    if (last.getOperation() == Operation.MOVE || last.getOperation() == Operation.REMOVE) {
      return last.getPathFrom().equals(now.getPathFrom()) && last.getAfterFrom().equals(now.getAfterFrom())
        && (last.getOperation() == Operation.REMOVE || (last.getPathTo().equals(now.getPathTo()) && !now.getAfterTo().isEmpty() && StructureUtil.lastOrZero(last.getForest().getRoots()) == StructureUtil.lastOrZero(now.getAfterTo())));
    } else {
      return last.getPathTo().equals(now.getPathTo()) && !now.getAfterTo().isEmpty() && StructureUtil.lastOrZero(last.getForest().getRoots()) == StructureUtil.lastOrZero(now.getAfterTo());
    }
  }

  /**
   * Grows the earlier change in place. Its forest must be an ArrayForest and its original rows,
   * when present, a LongArray, or the casts throw at runtime.
   */
  private void combine(Change last, Change now) {
    ((ArrayForest) last.getForest()).append(now.getForest());
    if (last.getOriginalRows() != null)
      ((LongArray) last.getOriginalRows()).addAll(now.getOriginalRows());
  }

  private void writeEntry(HistoryEntry entry) {
    // Every row for one entry shares this history id, as C_ID in the entry table and C_HID in the
    // change and index tables; clearHistory and ActivitySQL select by it.
    long hid = HistoryUtil.hid(entry.getStructure(), entry.getVersion());
    myActiveObjects.create(HistoryEntryAO.class,
      new DBParam("C_ID", hid),
      new DBParam("C_PREV_VERSION", entry.getPrevVersion()),
      new DBParam("C_TIMESTAMP", entry.getTimestamp()),
      new DBParam("C_USER_KEY", entry.getUserKey()),
      new DBParam("C_SYNCHRONIZER", entry.getSynchronizer()));
    for (Change c : entry.getChanges()) {
      // One change row is written per change, in list order. The operation uses the same encoding
      // that ActivitySQL filters on, and a direction of 0 is stored as null.
      myActiveObjects.create(HistoryChangeAO.class,
        new DBParam("C_HID", hid),
        new DBParam("C_OPERATION", HistoryEntryIO.encodeOperation(c.getOperation())),
        new DBParam("C_FOREST", Encoder.encodeForest(c.getForest())),
        new DBParam("C_PATH_FROM", Encoder.encodeLongList(c.getPathFrom())),
        new DBParam("C_AFTER_FROM", Encoder.encodeLongList(c.getAfterFrom())),
        new DBParam("C_PATH_TO", Encoder.encodeLongList(c.getPathTo())),
        new DBParam("C_AFTER_TO", Encoder.encodeLongList(c.getAfterTo())),
        new DBParam("C_DIRECTION", c.getDirection() == 0 ? null : c.getDirection()),
        new DBParam("C_ORIGINAL_ROWS", Encoder.encodeLongList(c.getOriginalRows()))
      );
    }
  }

  /**
   * Collects issue ids from every change's forest, plus their project ids, into sets, so each
   * issue and project gets one index row per entry however often it appears. Rows are read without
   * access checks, and rows that no longer exist are skipped.
   */
  private void writeIndexes(HistoryEntry entry) {
    LongOpenHashSet issueIds = new LongOpenHashSet();
    LongOpenHashSet projectIds = new LongOpenHashSet();
    for (Change c : entry.getChanges()) {
      for (LongIterator it : c.getForest().getRows()) {
        try {
          StructureRow row = myRowManager.getRow(it.value(), ItemAccessMode.SKIP_ACCESS_CHECK);
          ItemIdentity itemId = row.getItemId();
          if (CoreIdentities.isIssue(itemId)) {
            issueIds.add(itemId.getLongId());
            // An issue without a project id adds only the issue index.
            Long projectId = JiraFunc.ISSUE_PROJECTID.la(row.getItem(Issue.class));
            if (projectId != null) {
              projectIds.add(projectId);
            }
          }
        } catch (MissingRowException e) {
          // ignore, it's ok
        }
      }
    }
    long hid = HistoryUtil.hid(entry.getStructure(), entry.getVersion());
    for (LongIterator it : issueIds) {
      myActiveObjects.create(HistoryIssueAO.class, new DBParam("C_HID", hid), new DBParam("C_ISSUE_ID", it.value()));
    }
    for (LongIterator it : projectIds) {
      myActiveObjects.create(HistoryProjectAO.class, new DBParam("C_HID", hid), new DBParam("C_PROJECT_ID", it.value()));
    }
  }

  @Override
  public void clearHistory(long structure) {
    // The half-open id range from version 0 of this structure to version 0 of the next is used as
    // covering every version of this one.
    clearHistory(HistoryUtil.hid(structure, 0), HistoryUtil.hid(structure + 1, 0));
  }

  @Override
  public void clearHistory(long structure, int min, int max) {
    // Clears versions from min, inclusive, to max, exclusive.
    clearHistory(HistoryUtil.hid(structure, min), HistoryUtil.hid(structure, max));
  }

  private void clearHistory(long min, long max) {
    // Index and change rows keyed by C_HID are deleted before the entry rows keyed by C_ID, and
    // all four deletes use the same half-open range.
    myActiveObjects.delete(HistoryIssueAO.class, AOHelper.whereGtEq("C_HID", min), AOHelper.whereLt("C_HID", max));
    myActiveObjects.delete(HistoryProjectAO.class, AOHelper.whereGtEq("C_HID", min), AOHelper.whereLt("C_HID", max));
    myActiveObjects.delete(HistoryChangeAO.class, AOHelper.whereGtEq("C_HID", min), AOHelper.whereLt("C_HID", max));
    myActiveObjects.delete(HistoryEntryAO.class, AOHelper.whereGtEq("C_ID", min), AOHelper.whereLt("C_ID", max));
  }

  @Override
  public void addBatchListener(BatchListener listener) {
    myBatchListeners.add(listener);
  }

  @Override
  public void removeBatchListener(BatchListener listener) {
    myBatchListeners.remove(listener);
  }

  @Override
  public List<StructureAnonymizeEntity> getAnonymizeEntities(@NotNull ApplicationUser user) {
    // Counts entries authored by the user; with none, no anonymization item is reported.
    int count = myActiveObjects.count(HistoryEntryAO.class, AOHelper.whereEq("C_USER_KEY", user.getKey()));
    if (count == 0) {
      return Collections.emptyList();
    }
    return Collections.singletonList(new StructureAnonymizeEntity("s.anonymize.history-entries.description", count));
  }

  @Override
  @NotNull
  public ServiceResult changeUserKey(@NotNull String oldUserKey, @NotNull String newUserKey) {
    // Failures are reported through the result's error collection, not thrown; a result with no
    // errors means the update ran.
    ServiceResultImpl result = new ServiceResultImpl(new SimpleErrorCollection());

    try (Connection connection = myActiveObjects.getConnection();
         PreparedStatement ps = myDatabaseProvider.preparedStatement(connection, mySqlUpdateUserKey.get());
    ) {
      // Parameter 1 is the new key that is set, and parameter 2 is the old key that is matched.
      myDatabaseProvider.setParameter(ps, 1, newUserKey);
      myDatabaseProvider.setParameter(ps, 2, oldUserKey);
      ps.executeUpdate();
    } catch (SQLException e) {
      logger.error("Failed to update history entries", e);
      result.getErrorCollection().addErrorMessage(myHelper.getI18n().getText("s.anonymize.history-entries.failed"));
    }
    return result;
  }
}
