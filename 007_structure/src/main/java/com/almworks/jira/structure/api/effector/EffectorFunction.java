package com.almworks.jira.structure.api.effector;

import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.process.ProgressSink;

import org.jetbrains.annotations.NotNull;

/**
 * Produces effects for a forest, using the attribute values the effector asked for.
 */
public interface EffectorFunction {
  /**
   * Gives every effect to effectCollector; rowValues holds the attributes required through
   * EffectorContext.
   */
  void produceEffects(@NotNull ItemForest itemForest, @NotNull RowValues rowValues, @NotNull EffectCollector effectCollector,
    @NotNull ProgressSink progressSink);
}
