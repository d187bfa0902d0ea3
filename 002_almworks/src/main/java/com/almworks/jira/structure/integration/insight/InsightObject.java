package com.almworks.jira.structure.integration.insight;

import org.jetbrains.annotations.NotNull;

/**
 * An Insight (assets) object as an item: its id, its key (e.g. "ITSM-12"), its label and the id of its object type.
 */
public class InsightObject {
  private final long myId;
  @NotNull
  private final String myKey;
  @NotNull
  private final String myLabel;
  private final int myTypeId;

  /**
   * Key and label must not be null; all four values are kept as given, unchecked.
   */
  public InsightObject(long id, @NotNull String key, @NotNull String label, int typeId) {
    myId = id;
    myKey = key;
    myLabel = label;
    myTypeId = typeId;
  }

  public long getId() {
    return myId;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @NotNull
  public String getLabel() {
    return myLabel;
  }

  public int getTypeId() {
    return myTypeId;
  }
}
