package com.almworks.jira.structure.structurefield.internalapi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The fields generic items can have: the built-in ones and those users added. */
public interface StructureFieldManager {
  /** The field with the id, or null when there is none. */
  @Nullable
  StructureField<?> getStructureField(@NotNull String id);

  /**
   * Holds both the built-in fields and those users added.
   */
  @NotNull
  List<StructureField<?>> getStructureFields();
}
