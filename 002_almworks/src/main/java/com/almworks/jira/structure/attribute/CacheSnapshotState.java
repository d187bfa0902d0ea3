/*
 * Holds one immutable snapshot of cache inputs: the items and forest versions, the forest itself,
 * optional generation metadata, and two forest sequence versions. All fields are set once in the
 * constructor, and the version fields can be packed into a ForestValidationMeta.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.Nullable;

class CacheSnapshotState
{
  private final DataVersion myItemsVersion;
  private final DataVersion myForestVersion;
  private final Forest myForest;
  @Nullable
  private final ForestGenerationMeta myForestGenerationMeta;
  private final DataVersion myForestSequence;
  private final DataVersion myForestUpdateSequence;

  CacheSnapshotState(DataVersion itemsVersion, DataVersion forestVersion, Forest forest, @Nullable ForestGenerationMeta forestGenerationMeta,
    DataVersion forestSequence, DataVersion forestUpdateSequence)
  {
    myItemsVersion = itemsVersion;
    myForestVersion = forestVersion;
    myForest = forest;
    myForestGenerationMeta = forestGenerationMeta;
    myForestSequence = forestSequence;
    myForestUpdateSequence = forestUpdateSequence;
    // The check runs only when assertions are enabled; the forest must be immutable so it cannot
    // drift from the recorded versions.
    assert forest.isImmutable() : forest;
  }

  public DataVersion getItemsVersion() {
    return myItemsVersion;
  }

  public DataVersion getForestVersion() {
    return myForestVersion;
  }

  public Forest getForest() {
    return myForest;
  }

  @Nullable
  public ForestGenerationMeta getForestGenerationMeta() {
    return myForestGenerationMeta;
  }

  public DataVersion getForestSequence() {
    return myForestSequence;
  }

  /**
   * A new object is built on each call from the four versions; the forest and generation meta are
   * left out.
   */
  public ForestValidationMeta getValidationMeta() {
    return new ForestValidationMeta(myItemsVersion, myForestVersion, myForestSequence, myForestUpdateSequence);
  }
}
