/*
 * Declares the contract for recording structure history: a batch is opened, changes are added per
 * structure id and then committed to a version or cancelled, and the batch is closed.
 * BatchListener instances receive the recorded entries, keyed by long, when a batch ends.
 */
package com.almworks.jira.structure.structure.history;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;

import java.util.List;

public interface HistoryRecorder {
  void startBatch();

  void addChanges(long structureId, List<HistoryEntry.Change> changes);

  void commitChanges(long structureId, int toVersion, int affectedBefore);

  void cancelChanges(long structureId);

  void endBatch();

  void clearHistory(long structureId);

  void clearHistory(long structureId, int toVersion, int affectedBefore);

  void addBatchListener(BatchListener listener);

  void removeBatchListener(BatchListener listener);

  void restoreEntry(HistoryEntry entry);


  interface BatchListener {
    void onEndBatch(LongObjMap<HistoryEntry> recordedChanges);
  }
}
