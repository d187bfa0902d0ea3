/*
 * Null-tolerant helpers for attribute values, plus a test for multi-row loaders.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.MultiRowAttributeLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeImplUtil {
  @NotNull
  public static <T> AttributeValue<T> safeAttributeValue(@Nullable AttributeValue<T> value) {
    // A null argument is replaced by the undefined value, so callers never get null back.
    if (value == null) value = AttributeValue.undefined();
    return value;
  }

  @NotNull
  public static <T> AttributeValue<T> safeAttributeValue(@Nullable CachedValue<T> value) {
    // A missing cache entry is treated as undefined; otherwise the cached value's own value is
    // returned.
    if (value == null) return AttributeValue.undefined();
    return value.getValue();
  }

  public static boolean isMultiRowLoader(@NotNull AttributeLoader<?> loader) {
    return loader instanceof MultiRowAttributeLoader;
  }
}
