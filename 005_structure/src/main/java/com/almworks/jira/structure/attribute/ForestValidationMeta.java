/*
 * Holds four data versions together, two about items and the forest and two sequence values about
 * a cache and forest updates, so they can be passed and read as one immutable unit through plain
 * getters.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.pull.DataVersion;

public class ForestValidationMeta {
  private final DataVersion myCacheSequence;
  private final DataVersion myForestUpdateSequence;

  private final DataVersion myItemsVersion;
  private final DataVersion myForestVersion;

  /**
   * The constructor order (items, forest, cache sequence, forest update sequence) differs from the
   * field order, so callers must pass arguments by this signature.
   */
  public ForestValidationMeta(DataVersion itemsVersion, DataVersion forestVersion, DataVersion cacheSequence, DataVersion forestUpdateSequence) {
    myItemsVersion = itemsVersion;
    myCacheSequence = cacheSequence;
    myForestVersion = forestVersion;
    myForestUpdateSequence = forestUpdateSequence;
  }

  public DataVersion getItemsVersion() {
    return myItemsVersion;
  }

  public DataVersion getCacheSequence() {
    return myCacheSequence;
  }

  public DataVersion getForestVersion() {
    return myForestVersion;
  }

  public DataVersion getForestUpdateSequence() {
    return myForestUpdateSequence;
  }
}
