package com.almworks.jira.structure.api2g.sync;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.sync.SynchronizerDescriptor;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A synchronizer of the 2G API: keeps a structure and the host's data in agreement, on changes (sync) or
 * over the whole forest (resync).
 */
public interface StructureSynchronizer {
  /**
   * @return the module descriptor the synchronizer was created from
   */
  @NotNull
  SynchronizerDescriptor getDescriptor();

  /**
   * @return false if the synchronizer cannot work now (for example, an integration is missing)
   */
  boolean isAvailable();

  /**
   * @return true if the synchronizer can run automatically on changes
   */
  boolean isAutosyncSupported();

  /**
   * @return the stored form of the parameters
   */
  @Nullable
  String storeParameters(@Nullable Object parameters) throws StructureSynchronizerException;

  /**
   * The inverse of storeParameters: turns the stored form back into the parameter object.
   */
  @Nullable
  Object restoreParameters(@Nullable String stored) throws StructureSynchronizerException;

  /**
   * Incremental run: applies the changes in {@code data} to the forest.
   */
  void sync(@NotNull SyncInstance instance, @Nullable IncrementalSyncData data, @NotNull UpdatableForestSource forestSource)
    throws StructureException;

  /**
   * Full run over the whole forest.
   */
  void resync(@NotNull SyncInstance instance, @NotNull UpdatableForestSource forestSource) throws StructureException;
}
