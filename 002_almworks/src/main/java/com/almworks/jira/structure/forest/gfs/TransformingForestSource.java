package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.WritableIntObjMap;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.forest.ForestSourceWithMeta;
import com.almworks.jira.structure.forest.VersionedForestWithGenerationMeta;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the interface of objects able to access transformed (generated from structure definition) forests.
 * {@link #refreshAndLock(boolean, GenerationParameters)} regenerates forests if necessary, and
 * locks the forest before the transformed forest is returned by one of 'accessTransformed' methods.
 * After processing, {@link #refreshUnlock()} should be called.
 * <p></p>
 * In addition to transformed forest, this class allows to access the following components:
 * <ul>
 * <li> Generation meta: {@link #accessGenerationMeta()}
 * <li> Skeleton: {@link #accessSkeleton()}, {@link #accessSkeletonVersionedForest()}
 * <li> Adjustment data: {@link #accessAdjustmentData()}
 * <li> Unadjusted forest: {@link #accessUnadjustedForest()}
 * </ul>
 */
public interface TransformingForestSource extends ForestSourceWithMeta {
  /**
   * Refresh the forest, regenerating it if the structure has been updated, and then locks the forest.
   * The forest will be unlocked by a call to {@link #refreshUnlock()}.
   *
   * @param force if <code>true</code>, forces forest refresh
   */
  void refreshAndLock(boolean force, @NotNull GenerationParameters parameters);

  /**
   * Releases the lock taken by refreshAndLock; call it once processing is finished.
   */
  void refreshUnlock();

  /**
   * When this is false, the 'accessTransformed' methods should not be called; SubStructureDriver
   * reads a stored snapshot then.
   */
  boolean isLocked();

  /**
   * Get transformed and possibly secured forest. Must be called after {@link #refreshAndLock(boolean, GenerationParameters)}.
   *
   * @return transformed versioned forest
   */
  @NotNull
  VersionedForest accessTransformedVersionedForest();

  /**
   * Same as above but won't check for locking of this forest source
   */
  @NotNull
  VersionedForest accessTransformedVersionedForestNoLockCheck();

  /**
   * Returns {@link ForestGenerationMeta generation meta} for this forest, for the version of the forest being locked.
   */
  @Nullable
  ForestGenerationMeta accessGenerationMeta();

  /**
   * Creating the pair reads through the lock-checked accessor, so the call needs a held lock; the
   * meta part may be null.
   */
  default VersionedForestWithGenerationMeta accessTransformedWithMeta() {
    return new VersionedForestWithGenerationMeta(accessTransformedVersionedForest(), accessGenerationMeta());
  }

  /**
   * Skeleton: the forest source before transformation. describeSkeleton explains how it is
   * produced, for debug printing.
   */
  ForestSource accessSkeleton();

  VersionedForest accessSkeletonVersionedForest();

  /**
   * The forest before manual adjustments were applied; accessAdjustmentData holds the data for
   * those adjustments.
   */
  Forest accessUnadjustedForest();

  WritableIntObjMap<AdjustmentTransientData> accessAdjustmentData();

  /**
   * @return simple description of how the results of this forest source are produced for the debug printing purposes
   */
  String describeSkeleton();

  ForestSpec getForestSpec();
}
