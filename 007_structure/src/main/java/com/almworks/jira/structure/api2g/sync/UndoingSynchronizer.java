package com.almworks.jira.structure.api2g.sync;

import com.almworks.jira.structure.util.MapObject;

import java.util.List;

/**
 * A synchronizer which can revert its own data changes.
 */
public interface UndoingSynchronizer extends StructureSynchronizer {
  /**
   * Reverts data changes specified by <code>changes</code>.
   *
   * @param changes ordered list of changes to revert
   * @return the list of unsuccessful changes
   */
  List<MapObject> undo(List<MapObject> changes);
}
