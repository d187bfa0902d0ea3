package com.almworks.jira.structure.api.property;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Named properties read and written as strings, booleans or longs; every getter falls back to its
 * default when the value is missing.
 */
public interface PropertyService {
  /**
   * Returns string property by name.
   * @param name property name to fetch
   * @param defaultValue value which would be returned in case of the missing value
   * @return property value or the {@code defaultValue} in case of the missing value
   */
  @Contract("_, null -> _; _, !null -> !null")
  String getString(@NotNull String name, @Nullable String defaultValue);

  /**
   * Returns boolean property by name.
   * @param name property name to fetch
   * @param defaultValue value which would be returned in case of the missing value
   * @return property value or the {@code defaultValue} in case of the missing value
   */
  boolean getBoolean(@NotNull String name, boolean defaultValue);

  /**
   * Returns long property by name.
   * @param name property name to fetch
   * @param defaultValue value which would be returned in case of the missing value
   * @return property value or the {@code defaultValue} in case of the missing value
   */
  long getLong(@NotNull String name, long defaultValue);
  /**
   * A null value is accepted here; its effect relative to remove is not defined by this interface.
   */
  void set(@NotNull String name, @Nullable String value);
  /**
   * Stores a boolean for getBoolean under this name; the getter's default is returned only while
   * the value is missing, as after remove.
   */
  void set(@NotNull String name, boolean value);
  /**
   * Stores a long for getLong. Unlike the String overload, this one cannot take null, so clearing
   * the value goes through remove.
   */
  void set(@NotNull String name, long value);
  /**
   * After removal, the getters return their default values for this name.
   */
  void remove(@NotNull String name);
  /**
   * Drops any cached copy of the property so that the next read fetches it again; the stored value
   * is unchanged.
   */
  void invalidate(@NotNull String name);
}
