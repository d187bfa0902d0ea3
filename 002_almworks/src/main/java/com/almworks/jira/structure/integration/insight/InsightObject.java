package com.almworks.jira.structure.integration.insight;

import org.jetbrains.annotations.NotNull;

/**
 * An Insight (assets) object as an item: its id, its key (e.g. "ITSM-12") and its label.
 */
public class InsightObject {
  private final long myId;
  @NotNull
  private final String myKey;
  @NotNull
  private final String myLabel;

  public InsightObject(long id, @NotNull String key, @NotNull String label) {
    myId = id;
    myKey = key;
    myLabel = label;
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
}
