package com.almworks.jira.structure.structurefield.internalapi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The field types known to generic items, by type info or by the host custom field type that they stand for.
 */
public interface StructureFieldTypeManager {
  /**
   * Returns null when no known type matches the info.
   */
  @Nullable
  <T> StructureFieldType<T> getFieldType(@NotNull StructureFieldTypeInfo<T> info);

  /**
   * Returns null when no type stands for that custom field type key.
   */
  @Nullable
  StructureFieldType<?> getFieldTypeByCustomFieldType(@NotNull String customFieldTypeKey);

  @NotNull
  List<StructureFieldType<?>> getFieldTypes();
}
