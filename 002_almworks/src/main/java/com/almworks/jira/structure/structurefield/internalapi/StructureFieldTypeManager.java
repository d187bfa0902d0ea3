package com.almworks.jira.structure.structurefield.internalapi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The types a field of generic items can have, found by their info or by the custom field type they stand for. */
public interface StructureFieldTypeManager {
  /**
   * Null when no type matches the info.
   */
  @Nullable
  <T> StructureFieldType<T> getFieldType(@NotNull StructureFieldTypeInfo<T> info);

  /**
   * Null when no type stands for the custom field type key.
   */
  @Nullable
  StructureFieldType<?> getFieldTypeByCustomFieldType(@NotNull String customFieldTypeKey);

  @NotNull
  List<StructureFieldType<?>> getFieldTypes();
}
