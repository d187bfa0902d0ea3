/*
 * Callback that gets a map from long keys to StructureChanges values. Each value holds a global
 * flag plus affected-issue and previous-parent lists.
 */
package com.almworks.jira.structure.api;

import com.almworks.integers.LongList;

import java.util.Map;

public interface StructureListener {
  void onStructureChanged(Map<Long, StructureChanges> changes);

  public static class StructureChanges {
    private final boolean myGlobal;
    private final LongList myAffectedIssues;
    private final LongList myPreviousParents;

    /**
     * The lists are stored as given, without sorting or copying, so callers must pass them already
     * sorted, as the parameter names require.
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

    public boolean isGlobal() {
      return myGlobal;
    }
  }
}
