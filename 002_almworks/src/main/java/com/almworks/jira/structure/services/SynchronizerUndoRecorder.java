package com.almworks.jira.structure.services;

import java.util.List;

/**
 * Lets a synchronizer run record paired undo and redo descriptions.
 */
public interface SynchronizerUndoRecorder {
  /**
   * Records an undo task for the current synchronizer execution.
   * @param undo the undo descriptions
   * @param redo the redo descriptions
   */
  void recordUndo(List<String> undo, List<String> redo);
}
