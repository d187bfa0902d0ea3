package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.util.IndexedForest;

import org.jetbrains.annotations.NotNull;

/**
 * An indexed forest that also answers for the super-root at position -1: its row is -1, its depth -1, its
 * children are the roots of the forest.
 */
class SuperRootSupportingIndexedForest extends IndexedForest {
  SuperRootSupportingIndexedForest(@NotNull Forest forest) {
    super(forest);
  }

  @Override
  public long row(int index) {
    // -1 is answered here before IndexedForest sees it. Other indexes go to IndexedForest
    // unchanged.
    return index == -1 ? -1L : super.row(index);
  }

  @Override
  public int depth(int index) {
    return index == -1 ? -1 : super.depth(index);
  }
}
