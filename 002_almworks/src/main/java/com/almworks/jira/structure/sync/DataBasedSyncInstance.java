package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps stored SyncInstanceData together with the resolved synchronizer and parsed parameters; the
 * synchronizer is null when it is not available.
 */
class DataBasedSyncInstance implements SyncInstance, SynchronizersOrdering.OrderableSynchronizerData {
  private final SyncInstanceData myData;
  @Nullable
  private final StructureSynchronizer mySynchronizer;
  /**
   * Parsed parameters; may be null, as getParameters allows.
   */
  private final Object myParams;
  @GuardedBy("this")
  private Map<String, AtomicReference> myTransientData;

  DataBasedSyncInstance(SyncInstanceData data, @Nullable StructureSynchronizer synchronizer, Object params) {
    myData = data;
    mySynchronizer = synchronizer;
    myParams = params;
  }

  @Override
  public long getId() {
    return myData.instanceId;
  }

  @Nullable
  @Override
  public StructureSynchronizer getSynchronizer() {
    return mySynchronizer;
  }

  @NotNull
  @Override
  public String getSynchronizerModuleKey() {
    return myData.moduleKey;
  }

  @Override
  public long getStructureId() {
    return myData.structureId;
  }

  @Nullable
  @Override
  public Object getParameters() {
    return myParams;
  }

  @NotNull
  @Override
  public String getUserKey() {
    return myData.ownerKey;
  }

  /**
   * Returns one shared holder per key, made lazily, so callers keep per-instance state across
   * calls; all access is synchronized on this instance.
   */
  @NotNull
  public synchronized <T> AtomicReference<T> transientData(String key) {
    Map<String, AtomicReference> data = myTransientData;
    if(data == null) {
      // The map is created on first use only, so instances that never use transient data carry
      // none.
      myTransientData = data = new HashMap<>();
    }
    // Unchecked: callers sharing a key must agree on T, or a ClassCastException comes where the
    // value is read.
    AtomicReference<T> r = data.get(key);
    if(r == null) {
      r = new AtomicReference<>();
      data.put(key, r);
    }
    // Later calls with the key get this same holder, so its value lasts as long as this instance.
    return r;
  }

  @NotNull
  public SyncInstanceData getData() {
    return myData;
  }

  @Override
  public String toString() {
    StructureSynchronizer sync = getSynchronizer();
    // Guards against a missing synchronizer, since toString may be called for instances whose
    // module is unavailable.
    String syncKey = sync == null ? "<unavailable>" : sync.getDescriptor().getCompleteKey();
    return "sync(" + getId() + ", " + syncKey + " on " + getStructureId() + ")";
  }
}
