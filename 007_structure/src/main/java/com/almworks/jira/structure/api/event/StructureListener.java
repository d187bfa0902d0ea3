package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongList;

/**
 * Listens to changes of structures, registered with the older {@code StructureManager}. Its members are added as
 * callers come to need them.
 */
public interface StructureListener {
  /**
   * What changed in one structure: the whole forest (global), or the listed issues, with their previous parents.
   */
  public static class StructureChanges {
    private final boolean myGlobal;
    private final LongList myAffectedIssues;
    private final LongList myPreviousParents;

    /**
     * The lists are stored as passed, not copied or sorted, so callers must give them already
     * sorted.
     */
    public StructureChanges(boolean global, LongList affectedIssuesSorted, LongList previousParentsSorted) {
      myGlobal = global;
      myAffectedIssues = affectedIssuesSorted;
      myPreviousParents = previousParentsSorted;
    }

    public LongList getAffectedIssuesSorted() {
      return myAffectedIssues;
    }

    public LongList getPreviousParentsSorted() {
      return myPreviousParents;
    }

    /**
     * When true, the whole forest counts as changed, not only the listed issues.
     */
    public boolean isGlobal() {
      return myGlobal;
    }
  }
}
