/*
 * Defines the storage that ManualAdjustmentService uses for per-structure adjustment lists.
 * getAdjustments may return null, and forEach passes the consumer a list of adjustments together
 * with a long.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import java.util.List;
import java.util.function.ObjLongConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ManualAdjustmentStore {
  void applyChanges(long structureId, @NotNull List<AdjustmentChange> changes);

  @Nullable
  ManualAdjustments getAdjustments(long structureId);

  void deleteAdjustments(long structureId);

  void forEach(ObjLongConsumer<List<Adjustment>> consumer);
}
