package com.almworks.jira.structure.api.property;

import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Named string properties of each structure (a structure's settings that are not part of its
 * definition).
 */
public interface StructurePropertyService {
  /**
   * Per the contract the result is not null when defaultValue is not null; a null default can come
   * back as null.
   */
  @Nullable
  @Contract("_, _, !null -> !null")
  String getString(long structureId, @NotNull String name, @Nullable String defaultValue);

  long getLong(long structureId, @NotNull String name, long defaultValue);

  /**
   * Sets the property; a null value removes it.
   */
  void setValue(long structureId, @NotNull String name, @Nullable String value);

  void setValue(long structureId, @NotNull String name, long value);

  @NotNull
  Set<String> getAllKeys(long structureId);

  /**
   * Covers every key that getAllKeys returns for this structure.
   */
  void removeAllProperties(long structureId);
}
