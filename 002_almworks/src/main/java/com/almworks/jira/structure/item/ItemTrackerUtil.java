/*
 * Adapts a MemoryBasedItemTracker to the RemoteChangesAwareItemTracker interface by forwarding
 * each call to the wrapped tracker unchanged.
 */
package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

public class ItemTrackerUtil {

  public static RemoteChangesAwareItemTracker toRemote(final MemoryBasedItemTracker tracker) {
    return new RemoteChangesAwareItemTracker() {

      @Override
      public void recordRemoteChanges(final Iterable<ItemIdentity> ids) {
        // Remote changes go through the same recordChanges as local ones, so the memory tracker
        // keeps one change history and later updates do not tell the two apart.
        tracker.recordChanges(ids);
      }

      @Override
      public void reset() {
        tracker.reset();
      }

      @NotNull
      @Override
      public ItemVersionUpdate getUpdate(@NotNull final DataVersion fromVersion) {
        return tracker.getUpdate(fromVersion);
      }

      @Override
      public void recordChange(final ItemIdentity id) {
        tracker.recordChange(id);
      }

      @Override
      public void recordChanges(final Iterable<ItemIdentity> ids) {
        tracker.recordChanges(ids);
      }

      @NotNull
      @Override
      public DataVersion getCurrentVersion() {
        return tracker.getCurrentVersion();
      }
    };
  }
}
