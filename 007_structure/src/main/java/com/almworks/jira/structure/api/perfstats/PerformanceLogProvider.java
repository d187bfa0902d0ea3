package com.almworks.jira.structure.api.perfstats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A component that contributes to the performance audit log shown to administrators.
 */
public interface PerformanceLogProvider {
  /**
   * @return this component's part of the log, or null if it has nothing to show
   */
  @Nullable
  NodeInfo getLogs();

  /**
   * @return a leaf for each object, with the object's string form
   */
  @NotNull
  static <T> List<NodeInfo> objectsToLeaves(@NotNull Collection<T> objects) {
    List<NodeInfo> r = new ArrayList<>(objects.size());
    // String.valueOf turns a null element into the text "null" instead of throwing, so null
    // entries still get a leaf.
    for (T object : objects) r.add(NodeInfo.leaf(String.valueOf(object)));
    return r;
  }
}
