package com.almworks.jira.structure.api.sync;

import com.atlassian.annotations.PublicApi;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sync instance corresponds to the particular one sync job launch.
 */
@PublicApi
public interface SyncInstance {
  /**
   * @return the synchronizer configured for this sync job. <code>null</code> means the synchronizer
   * is not available.
   */
  @Nullable
  StructureSynchronizer getSynchronizer();

  /**
   * @return the identifier of the {@link SynchronizerDescriptor} of this sync job.
   */
  @NotNull
  String getSynchronizerModuleKey();

  /**
   * @return persistent entity id. If 0, it is a one-time sync.
   */
  long getId();

  /**
   * The older name of {@link #getId()}.
   */
  default long getInstanceId() {
    return getId();
  }

  /**
   * @return the id of the structure attached to this sync.
   */
  long getStructureId();

  /**
   * @return sync job parameters, if any. <code>null</code> means no parameters.
   */
  @Nullable
  Object getParameters();

  /**
   * @return the key of the user a sync job runs under.
   */
  @NotNull
  String getUserKey();

  /**
   * Returns the transient data slot associated with the sync instance for the given <code>key</code>.
   */
  @NotNull
  <T> AtomicReference<T> transientData(String key);
}
