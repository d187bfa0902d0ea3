package com.almworks.jira.structure.api.structure.history;

import com.almworks.jira.structure.api.forest.raw.Forest;

import org.jetbrains.annotations.NotNull;

/**
 * A structure's forest as it was at a history entry's version.
 */
public final class ForestVersion {
  @NotNull
  public final Forest fullForest;
  @NotNull
  public final HistoryEntry entry;

  public ForestVersion(@NotNull Forest forest, @NotNull HistoryEntry entry) {
    this.fullForest = forest;
    this.entry = entry;
  }

  @Override
  public String toString() {
    return "FV[" + entry.getStructure() + ":" + entry.getVersion() + "]";
  }
}
