package com.almworks.jira.structure.api.sync;

import com.almworks.jira.structure.api.util.MapObject;

import java.util.List;

/**
 * A synchronizer which can revert its own data changes.
 */
public interface UndoingSynchronizer extends StructureSynchronizer {
  /**
   * Professes that the synchronizer could not undo a data change
   */
  String FAILURE_REASON_UNKNOWN_ACTION = "unknownAction";

  /**
   * Reverts data changes specified by <code>changes</code>.
   *
   * @param changes ordered list of changes to revert
   * @return the list of unsuccessful changes
   */
  List<MapObject> undo(List<MapObject> changes);
}
