package com.almworks.jira.structure.api.structure;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;

/**
 * Told after structures' forests change.
 */
public interface StructureListener {
  /**
   * @param changes structure ID to the history entry with the changes
   */
  void onStructuresChanged(LongObjMap<HistoryEntry> changes);
}
