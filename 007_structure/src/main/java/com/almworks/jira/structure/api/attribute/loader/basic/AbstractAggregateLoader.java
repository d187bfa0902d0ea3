package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of aggregate loaders (the same as the one in the loader package).
 */
public abstract class AbstractAggregateLoader<T> extends com.almworks.jira.structure.api.attribute.loader.AbstractAggregateLoader<T> {
  protected AbstractAggregateLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
  }

  /** The first error among the children's values, or null when none is an error. */
  @Nullable
  protected static <V> AttributeValue<V> firstChildError(@NotNull List<AttributeValue<V>> childrenValues) {
    // Scans in child order and returns the first error, so later errors are not reported. Null
    // entries are skipped.
    for (AttributeValue<V> value : childrenValues) {
      if (value != null && value.isError()) return value;
    }
    return null;
  }
}
