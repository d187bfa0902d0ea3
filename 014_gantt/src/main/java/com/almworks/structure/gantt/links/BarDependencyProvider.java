package com.almworks.structure.gantt.links;

import com.almworks.integers.LongSet;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.UpdateHandler;
import com.atlassian.annotations.PublicSpi;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Provides ids, types and positions of link bars.
 */
@PublicSpi
public interface BarDependencyProvider extends UpdateHandler {
  /**
   * Provide info about links connecting filtered and preloaded bars.
   *
   * @param firstNodeIds  ordered set of rows
   * @param secondNodeIds ordered set of rows
   * @return links between rows in firstNodeIds and rows in secondNodeIds
   *
   * @see BarDependencyId
   * @see BarDependency
   */
  @NotNull
  Map<BarDependencyId, BarDependency> getDependencies(@NotNull LongSet firstNodeIds, @NotNull LongSet secondNodeIds);
}
