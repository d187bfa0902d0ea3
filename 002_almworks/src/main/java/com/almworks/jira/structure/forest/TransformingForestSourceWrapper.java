package com.almworks.jira.structure.forest;

import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.GenerationParameters;
import com.almworks.jira.structure.forest.gfs.TransformingForestSource;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.row.RowManagerInternals;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a plain forest source (such as a structure's forest at a past version) as a transforming source, so that
 * what reads transformed forests (sub-structure inserters) can read it: nothing is generated or adjusted, the
 * transformed forest is the source's latest forest.
 */
public class TransformingForestSourceWrapper implements TransformingForestSource {
  private final ForestSpec mySpec;
  /**
   * Every call asks this for the source anew, so the wrapper follows whatever source it gives at
   * the moment.
   */
  private final ForestSourceSource mySource;
  private final ReentrantLock myLock = new ReentrantLock();

  private TransformingForestSourceWrapper(ForestSpec spec, ForestSourceSource source) {
    mySpec = spec;
    mySource = source;
  }

  /** The source itself if it is a transforming one, else the source wrapped. */
  @NotNull
  public static TransformingForestSource wrap(ItemTracker itemTracker, RowManagerInternals rowManager,
    ItemResolver itemResolver, ForestSpec spec, ForestSourceSource source, GenerationManager generationManager)
  {
    ForestSource fs = source.get();
    // A source that is already transforming is returned as is, not wrapped.
    return fs instanceof TransformingForestSource ? (TransformingForestSource) fs : new TransformingForestSourceWrapper(spec, source);
  }

  @Override
  public void refreshAndLock(boolean force, @NotNull GenerationParameters parameters) {
    // There is nothing to generate, so this only takes the lock. Each call must be paired with
    // refreshUnlock on the same thread.
    myLock.lock();
  }

  @Override
  public void refreshUnlock() {
    // ReentrantLock throws IllegalMonitorStateException if this thread does not hold the lock.
    myLock.unlock();
  }

  @Override
  public boolean isLocked() {
    // True only for the thread holding the lock, not when another thread holds it.
    return myLock.isHeldByCurrentThread();
  }

  @NotNull
  @Override
  public VersionedForest accessTransformedVersionedForest() {
    // Checked only when assertions are enabled.
    assert isLocked() : this;
    return accessTransformedVersionedForestNoLockCheck();
  }

  @NotNull
  @Override
  public VersionedForest accessTransformedVersionedForestNoLockCheck() {
    return mySource.get().getLatest();
  }

  @Nullable
  @Override
  public ForestGenerationMeta accessGenerationMeta() {
    // Nothing is generated here, so there is no generation meta.
    return null;
  }

  @Override
  public ForestSource accessSkeleton() {
    return mySource.get();
  }

  @Override
  public VersionedForest accessSkeletonVersionedForest() {
    return mySource.get().getLatest();
  }

  @Override
  public Forest accessUnadjustedForest() {
    return mySource.get().getLatest().getForest();
  }

  @Override
  public WritableIntObjMap<AdjustmentTransientData> accessAdjustmentData() {
    // A new empty map on each call; anything written to it is not kept.
    return new IntObjHppcOpenHashMap<>();
  }

  @Override
  public String describeSkeleton() {
    return String.valueOf(mySource.get());
  }

  @Override
  public ForestSpec getForestSpec() {
    return mySpec;
  }

  @Override
  public VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(DataVersion fromVersion) {
    return new VersionedForestUpdateWithGenerationMeta(getUpdate(fromVersion), null);
  }

  @Override
  public VersionedForestWithGenerationMeta getLatestWithGenerationMeta() {
    return new VersionedForestWithGenerationMeta(getLatest(), null);
  }

  @Override
  public VersionedForest getLatest() {
    return mySource.get().getLatest();
  }

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    return mySource.get().hasUpdate(sinceVersion);
  }

  @Override
  public DataVersion getCurrentVersion() {
    return mySource.get().getCurrentVersion();
  }

  @Override
  public VersionedForestUpdate getUpdate(@NotNull DataVersion fromVersion) {
    return mySource.get().getUpdate(fromVersion);
  }

  @Override
  public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Actions change the underlying source; the wrapper keeps no state of its own.
    return mySource.get().apply(action, parameters);
  }

  @Override
  public boolean isActionable() {
    return mySource.get().isActionable();
  }

  @Override
  public String toString() {
    return "TFSW[" + mySpec + "]";
  }
}
