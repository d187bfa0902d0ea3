package com.almworks.jira.structure.api2g.sync;

import com.almworks.jira.structure.util.MapObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log of what synchronizers did: groups of actions, each group with a description (what run
 * of which synchronizer) and the actions (changes made, with enough data to undo them).
 */
public interface SyncAuditLog {
  /**
   * Takes the instance, whose id, module key and structure are recorded. The overload below is for
   * callers that have only those values.
   */
  void recordActions(@NotNull SyncInstance syncInstance, @Nullable MapObject description, @Nullable List<MapObject> actions);

  void recordActions(long syncInstanceId, @NotNull String syncModuleKey, long structureId, @Nullable MapObject description,
    @Nullable List<MapObject> actions);

  /**
   * @return groups recorded in the time range (0 for an open end), latest first; 0 for an instance
   * or structure means any
   */
  @NotNull
  List<ActionGroup> getActions(long syncInstanceId, long structureId, long timestampFrom, long timestampTo);

  /**
   * Removes the groups recorded before the time.
   */
  void removeOldRecords(long timestampTo);

  class ActionGroup {
    private final long mySyncInstanceId;
    private final String mySyncModuleKey;
    private final long myStructureId;
    private final long myTimestamp;
    private final MapObject myDescription;
    private final List<MapObject> myActions;

    public ActionGroup(long syncInstanceId, @NotNull String syncModuleKey, long structureId, long timestamp,
      @Nullable MapObject description, @Nullable List<MapObject> actions)
    {
      mySyncInstanceId = syncInstanceId;
      mySyncModuleKey = syncModuleKey;
      myStructureId = structureId;
      myTimestamp = timestamp;
      myDescription = description;
      // Null actions become an empty list. Otherwise the list is copied and made unmodifiable, so
      // later changes to the caller's list do not show. The description is stored by reference.
      myActions = actions == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(actions));
    }

    /**
     * Copies the action list again. The description is shared with the original group.
     */
    public ActionGroup(@NotNull ActionGroup group) {
      this(group.mySyncInstanceId, group.mySyncModuleKey, group.myStructureId, group.myTimestamp, group.myDescription,
        group.myActions);
    }

    public long getSyncInstanceId() {
      return mySyncInstanceId;
    }

    @NotNull
    public String getSyncModuleKey() {
      return mySyncModuleKey;
    }

    public long getStructureId() {
      return myStructureId;
    }

    public long getTimestamp() {
      return myTimestamp;
    }

    @Nullable
    public MapObject getDescription() {
      return myDescription;
    }

    @NotNull
    public List<MapObject> getActions() {
      return myActions;
    }

    @Override
    public String toString() {
      // myActions is never null, so calling size is always possible.
      return "ActionGroup{" + mySyncModuleKey + "#" + mySyncInstanceId + ", structure " + myStructureId + ", " + myTimestamp
        + ", " + myActions.size() + " actions}";
    }
  }
}
