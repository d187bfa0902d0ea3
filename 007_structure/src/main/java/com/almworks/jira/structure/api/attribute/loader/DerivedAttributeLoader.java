package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes a value from the values of other attributes of the same row ({@link #getAttributeDependencies()}).
 */
public interface DerivedAttributeLoader<T> extends AttributeLoader<T> {
  /**
   * Dependency values come from the context. Only the attributes listed in
   * getAttributeDependencies may be read.
   */
  @Nullable
  AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context);
}
