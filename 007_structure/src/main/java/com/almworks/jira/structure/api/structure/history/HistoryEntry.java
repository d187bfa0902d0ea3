package com.almworks.jira.structure.api.structure.history;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One version of a structure's forest in its history: who made it, when, and the changes from the previous version.
 */
public final class HistoryEntry {
  public enum Operation {
    ADD("add"), COPY("copy"), MOVE("move"), REMOVE("remove");

    @NotNull
    private final String myExternalName;

    Operation(@NotNull String externalName) {
      myExternalName = externalName;
    }

    /** The name used in backups and REST. */
    @NotNull
    public String getExternalName() {
      return myExternalName;
    }

    /**
     * @return the operation, or null for an unknown name
     */
    @Nullable
    public static Operation forExternalName(@Nullable String name) {
      // There is no separate null check: equals(null) is false for every name, so null gives null.
      for (Operation op : values()) {
        if (op.myExternalName.equals(name)) return op;
      }
      return null;
    }
  }

  private final long myStructure;
  private final int myVersion;
  /**
   * The version these changes start from. It is kept separately rather than derived from
   * myVersion, and toString prints it as prev->version.
   */
  private final int myPrevVersion;
  private final long myTimestamp;
  @Nullable
  private final String myUserKey;
  /**
   * Null when a user made the change, not a synchronizer.
   */
  @Nullable
  private final Long mySynchronizer;
  @NotNull
  private final List<Change> myChanges;

  public HistoryEntry(long structure, int version, int prevVersion, long timestamp, @Nullable String userKey,
    @Nullable Long synchronizer, @Nullable List<Change> changes)
  {
    myStructure = structure;
    myVersion = version;
    myPrevVersion = prevVersion;
    myTimestamp = timestamp;
    myUserKey = userKey;
    mySynchronizer = synchronizer;
    // Null changes become an empty list, so getChanges never returns null. A given list is kept as
    // is, not copied, so the caller must not change it afterwards.
    myChanges = changes == null ? Collections.emptyList() : changes;
  }

  public long getStructure() {
    return myStructure;
  }

  public int getVersion() {
    return myVersion;
  }

  public int getPrevVersion() {
    return myPrevVersion;
  }

  public long getTimestamp() {
    return myTimestamp;
  }

  @Nullable
  public String getUserKey() {
    return myUserKey;
  }

  /** The synchronizer that made the change, or null if a user made it. */
  @Nullable
  public Long getSynchronizer() {
    return mySynchronizer;
  }

  @NotNull
  public List<Change> getChanges() {
    return myChanges;
  }

  @Override
  public String toString() {
    return "HE[" + myStructure + ":" + myPrevVersion + "->" + myVersion + " by " + myUserKey + " " + myChanges + "]";
  }

  /**
   * A change of the forest: the affected forest (subtrees) and where it was (path of the parent and the
   * preceding siblings) and is now. Paths end with the parent row; an empty path is the top level.
   */
  public static final class Change {
    @NotNull
    private final Operation myOperation;
    @NotNull
    private final Forest myForest;
    /**
     * Which of the path and after lists are null depends on the operation. For example, an
     * addition has no from place and a removal has no to place.
     */
    @Nullable
    private final LongList myPathFrom;
    @Nullable
    private final LongList myAfterFrom;
    @Nullable
    private final LongList myPathTo;
    @Nullable
    private final LongList myAfterTo;
    private final int myDirection;
    @Nullable
    private final LongList myOriginalRows;

    /**
     * Nothing is checked here. The caller must pass the lists that fit the operation, and
     * originalRows must line up with the forest's rows for copies.
     */
    public Change(@NotNull Operation operation, @NotNull Forest forest, @Nullable LongList pathFrom, @Nullable LongList afterFrom,
      @Nullable LongList pathTo, @Nullable LongList afterTo, int direction, @Nullable LongList originalRows)
    {
      myOperation = operation;
      myForest = forest;
      myPathFrom = pathFrom;
      myAfterFrom = afterFrom;
      myPathTo = pathTo;
      myAfterTo = afterTo;
      myDirection = direction;
      myOriginalRows = originalRows;
    }

    @NotNull
    public Operation getOperation() {
      return myOperation;
    }

    @NotNull
    public Forest getForest() {
      return myForest;
    }

    /** Path of the parent before the change (moves and removals). */
    @Nullable
    public LongList getPathFrom() {
      return myPathFrom;
    }

    /**
     * Rows that preceded the forest under its old parent.
     */
    @Nullable
    public LongList getAfterFrom() {
      return myAfterFrom;
    }

    /** Path of the parent after the change (additions, copies and moves). */
    @Nullable
    public LongList getPathTo() {
      return myPathTo;
    }

    /**
     * Rows that precede the forest under its new parent.
     */
    @Nullable
    public LongList getAfterTo() {
      return myAfterTo;
    }

    /** For moves among siblings: 1 down, -1 up, 0 otherwise. */
    public int getDirection() {
      return myDirection;
    }

    /** For copies: the rows that the forest's rows copy, in the same order. */
    @Nullable
    public LongList getOriginalRows() {
      return myOriginalRows;
    }

    @Override
    public String toString() {
      // Leaves out the direction and the original rows.
      return myOperation + "(" + myForest + " from " + myPathFrom + "/" + myAfterFrom + " to " + myPathTo + "/" + myAfterTo + ")";
    }
  }
}
