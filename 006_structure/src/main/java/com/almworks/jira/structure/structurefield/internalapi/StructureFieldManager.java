package com.almworks.jira.structure.structurefield.internalapi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up the fields that generic items can have: the host's system fields and its supported custom fields.
 */
public interface StructureFieldManager {
  /**
   * Returns null when no field has this id.
   */
  @Nullable
  StructureField<?> getStructureField(@NotNull String id);

  /**
   * The fields have wildcard types; check a field's type before building a StructureFieldUpdate
   * from a raw value.
   */
  @NotNull
  List<StructureField<?>> getStructureFields();
}
