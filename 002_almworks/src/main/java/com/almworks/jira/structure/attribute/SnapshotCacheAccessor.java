package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forest values of a shared forest cache, bound to the snapshot (forest and versions) it was validated at.
 */
class SnapshotCacheAccessor extends AbstractCacheAccessor<Long, ForestValueCache> implements ForestCacheAccessor {
  /**
   * Forest, generation meta, validation meta and forest version all come from this one snapshot,
   * even if the cache moves on.
   */
  private final CacheSnapshotState mySnapshot;

  SnapshotCacheAccessor(ForestValueCache cache, AttributeProcess attributeProcess,
    Collection<AttributeLoaderInfo<?>> attributes, CacheSnapshotState snapshot, AttributeKeyProvider keyProvider)
  {
    super(cache, attributeProcess, attributes, keyProvider);
    mySnapshot = snapshot;
  }

  @NotNull
  @Override
  public Forest getForest() {
    return mySnapshot.getForest();
  }

  @Nullable
  @Override
  public ForestGenerationMeta getForestGenerationMeta() {
    return mySnapshot.getForestGenerationMeta();
  }

  @NotNull
  @Override
  public ForestValidationMeta getValidationMeta() {
    return mySnapshot.getValidationMeta();
  }

  @Override
  public boolean isUniqueInForest(@NotNull ItemIdentity itemId) {
    // Counted against the snapshot's forest and version, not the cache's latest.
    return cache().getItemCounts().isUnique(itemId, mySnapshot.getForest(), mySnapshot.getForestVersion());
  }
}
