/*
 * Supplies a ForestSource on demand through get(); HardRef holds a fixed source strongly and
 * returns that same source from every call.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.ForestSource;

/**
 * Supplies a forest source.
 */
public interface ForestSourceSource {
  ForestSource get();

  class HardRef implements ForestSourceSource {
    private final ForestSource mySkeleton;

    public HardRef(ForestSource skeleton) {
      mySkeleton = skeleton;
    }

    @Override
    public ForestSource get() {
      return mySkeleton;
    }
  }
}
