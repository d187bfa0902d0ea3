package com.almworks.jira.structure.api2g.sync;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Installs, changes, runs and removes synchronizers on structures.
 */
public interface StructureSyncManager {
  /**
   * The ids here are boxed and may be null.
   */
  @Nullable
  SyncInstance getInstalledSynchronizer(@Nullable Long instanceId);

  @NotNull
  List<SyncInstance> getInstalledSynchronizersForStructure(@Nullable Long structureId);

  /**
   * The structure id must be non-null here, unlike in the lookup methods.
   */
  @NotNull
  SyncInstance installSynchronizer(@NotNull StructureSynchronizer synchronizer, @NotNull Long structureId,
    @Nullable Object params, @Nullable ApplicationUser user) throws StructureSynchronizerException;

  /**
   * Installs a synchronizer from its stored form, without checks (used by restore).
   *
   * @return the id of the new instance
   */
  long installSynchronizerOffline(@NotNull String moduleKey, @Nullable String parameters, @NotNull Long structureId,
    @Nullable String ownerKey, boolean autosyncEnabled) throws StructureSynchronizerException;

  /**
   * Replaces the parameters of an installed instance.
   */
  @NotNull
  SyncInstance updateSynchronizer(@Nullable Long instanceId, @Nullable Object params, @Nullable ApplicationUser user)
    throws StructureSynchronizerException;

  void uninstallSynchronizer(@Nullable Long instanceId);

  void uninstallSynchronizersForStructure(@Nullable Long structureId);

  boolean isAutosyncEnabled(@Nullable Long instanceId);

  void setAutosyncEnabled(@Nullable Long instanceId, boolean enabled) throws StructureSynchronizerException;

  /**
   * Runs a full synchronization in the background.
   *
   * @param andEnable turn on automatic synchronization afterwards
   * @param processId the process that reports progress, or null
   */
  void resync(@Nullable Long instanceId, boolean andEnable, @Nullable Long processId) throws StructureSynchronizerException;

  /**
   * Runs a full synchronization once, with a synchronizer that is not installed.
   */
  void resyncOnce(@NotNull StructureSynchronizer synchronizer, @Nullable Object params, @NotNull Long structureId,
    @Nullable ApplicationUser user, @Nullable Long processId) throws StructureSynchronizerException;
}
