/*
 * A versioned tracker of issue changes. A caller keeps the last version it has seen, passes it to
 * getUpdate, and gets a DataUpdate spanning fromVersion to toVersion. The DataUpdate lists changed
 * issue ids in sorted order or flags that a full update is needed. getCurrentVersion reports the
 * latest version.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongList;

public interface IssueDataTracker {
  DataUpdate getUpdate(long fromVersion);

  long getCurrentVersion();

  public static class DataUpdate{
    private final long myFromVersion;
    private final long myToVersion;
    private final boolean myFullUpdateRequired;
    private final LongList myChangedIssuesSorted;

    public DataUpdate(long fromVersion, long toVersion, boolean fullUpdateRequired, LongList changedIssuesSorted) {
      myFromVersion = fromVersion;
      myToVersion = toVersion;
      myFullUpdateRequired = fullUpdateRequired;
      myChangedIssuesSorted = changedIssuesSorted;
    }

    /**
     * A full update carries an empty change list with the flag set, so an empty list alone does
     * not mean nothing changed; check isFullUpdateRequired first.
     */
    public static DataUpdate full(long fromVersion, long toVersion) {
      return new DataUpdate(fromVersion, toVersion, true, LongList.EMPTY);
    }

    public long getFromVersion() {
      return myFromVersion;
    }

    public long getToVersion() {
      return myToVersion;
    }

    public boolean isFullUpdateRequired() {
      return myFullUpdateRequired;
    }

    public LongList getChangedIssuesSorted() {
      return myChangedIssuesSorted;
    }
  }
}
