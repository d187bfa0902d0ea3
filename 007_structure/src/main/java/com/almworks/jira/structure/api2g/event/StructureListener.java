package com.almworks.jira.structure.api2g.event;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api2g.history.HistoryEntry;

/**
 * Receives a structure change notification as a map of history entries keyed by a long identifier.
 */
public interface StructureListener {
  /**
   * Notifies the listener that some structures changed.
   *
   * @param changes map of structure changes
   */
  void onStructuresChanged(LongObjMap<HistoryEntry> changes);
}
