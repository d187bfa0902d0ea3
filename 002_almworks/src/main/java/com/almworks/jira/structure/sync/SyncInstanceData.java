package com.almworks.jira.structure.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What is stored about a synchronizer: an installed instance (its id, structure, module, owner,
 * serialized parameters and autosync flag), or a resync request for one - queued for an installed
 * instance, or one-time (instance id 0) - that carries the id of the process that follows it.
 */
public class SyncInstanceData {
  public final long instanceId;
  public final long structureId;
  @NotNull
  public final String moduleKey;
  @Nullable
  public final String ownerKey;
  @Nullable
  public final String parameters;
  @Nullable
  public final Long processId;
  public final boolean autosyncEnabled;
  public final boolean scheduledResync;

  public SyncInstanceData(long instanceId, long structureId, @NotNull String moduleKey, @Nullable String ownerKey,
    @Nullable String parameters, @Nullable Long processId, boolean autosyncEnabled, boolean scheduledResync)
  {
    this.instanceId = instanceId;
    this.structureId = structureId;
    this.moduleKey = moduleKey;
    this.ownerKey = ownerKey;
    this.parameters = parameters;
    this.processId = processId;
    this.autosyncEnabled = autosyncEnabled;
    this.scheduledResync = scheduledResync;
  }

  /**
   * An installed instance never carries a process id and is never marked as a scheduled resync.
   */
  public static SyncInstanceData createInstalled(long instanceId, long structureId, @NotNull String moduleKey,
    @Nullable String ownerKey, @Nullable String parameters, boolean autosyncEnabled)
  {
    return new SyncInstanceData(instanceId, structureId, moduleKey, ownerKey, parameters, null, autosyncEnabled, false);
  }

  /**
   * A resync request always has autosync off and scheduledResync on; instance id 0 marks a
   * one-time resync.
   */
  public static SyncInstanceData createResync(long instanceId, long structureId, @NotNull String moduleKey,
    @Nullable String ownerKey, @Nullable String parameters, @Nullable Long processId)
  {
    return new SyncInstanceData(instanceId, structureId, moduleKey, ownerKey, parameters, processId, false, true);
  }

  @Override
  public String toString() {
    // For example "resync 5 (key) of structure 10 by owner process 7"; an absent process id leaves
    // that part out.
    return (scheduledResync ? "resync " : "sync ") + instanceId + " (" + moduleKey + ") of structure " + structureId +
      " by " + ownerKey + (processId != null ? " process " + processId : "") + (autosyncEnabled ? " autosync" : "");
  }
}
