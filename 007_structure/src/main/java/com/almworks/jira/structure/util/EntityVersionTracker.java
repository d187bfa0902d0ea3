package com.almworks.jira.structure.util;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;

/**
 * Tracker of versions and changes for some type of entities. Can compute changes made
 * to the set of entities between versions.
 */
public interface EntityVersionTracker {
  /**
   * Returns immutable set of changes made from <tt>version</tt> to {@link #getCurrentVersion() current version}.
   * <p/>
   * A {@link EntityVersionUpdate#isFullUpdate() full update} may be returned, in which case
   * {@link EntityVersionUpdate#getChangedEntities()} is empty.
   */
  EntityVersionUpdate getUpdate(long version);

  long getCurrentVersion();

  /**
   * Immutable update description; for a full update the changed set is always empty, and callers
   * must rely on the flag instead.
   */
  final class EntityVersionUpdate {
    private final long myFromVersion;
    private final long myToVersion;
    private final boolean myFullUpdate;
    private final LongSet myChangedEntities;

    private EntityVersionUpdate(long fromVersion, long toVersion, boolean fullUpdate, LongSet changedEntities) {
      myFromVersion = fromVersion;
      myToVersion = toVersion;
      myFullUpdate = fullUpdate;
      myChangedEntities = changedEntities;
    }

    /**
     * From and to versions are equal, it is not a full update, and nothing changed.
     */
    public static EntityVersionUpdate empty(long version) {
      return new EntityVersionUpdate(version, version, false, LongSet.EMPTY);
    }

    /**
     * The entities are copied into a new set, so later changes to the source iterable are not
     * seen.
     */
    public static EntityVersionUpdate incremental(long fromVersion, long toVersion, LongIterable changedEntities) {
      return new EntityVersionUpdate(fromVersion, toVersion, false, LongOpenHashSet.createFrom(changedEntities));
    }

    /**
     * Changed entities are left empty; the receiver must treat everything as possibly changed.
     */
    public static EntityVersionUpdate full(long fromVersion, long toVersion) {
      return new EntityVersionUpdate(fromVersion, toVersion, true, LongSet.EMPTY);
    }

    public long getFromVersion() {
      return myFromVersion;
    }

    public long getToVersion() {
      return myToVersion;
    }

    public boolean isFullUpdate() {
      return myFullUpdate;
    }

    public LongSet getChangedEntities() {
      return myChangedEntities;
    }
  }
}
