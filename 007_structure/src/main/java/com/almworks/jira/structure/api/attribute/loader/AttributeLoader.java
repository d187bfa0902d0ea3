package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the values of one attribute. Implement one of the kinds: {@link ItemAttributeLoader} (by item),
 * {@link DerivedAttributeLoader} (from other attributes of the row), {@link SingleRowAttributeLoader} (by row),
 * {@link AggregateAttributeLoader} (from the children's values), {@link PropagateAttributeLoader} (from the
 * parent's value) or {@link ScanningAttributeLoader} (from the preceding row's value).
 */
public interface AttributeLoader<T> {
  /**
   * The attribute this loader gives values for. Its values are of type T.
   */
  @NotNull
  AttributeSpec<T> getAttributeSpec();

  /** Attributes whose values this loader reads from the context. */
  @Nullable
  default Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    // Empty by default. A loader that reads another attribute's value must list that attribute
    // here.
    return Collections.emptySet();
  }

  @Nullable
  default Set<AttributeContextDependency> getContextDependencies() {
    // Empty by default, so values depend on the row and item alone and are cached without regard
    // to user, time or structure.
    return Collections.emptySet();
  }

  /** Null lets the service decide. */
  @Nullable
  default AttributeCachingStrategy getCachingStrategy() {
    return null;
  }

  /** Items whose change makes every value of this loader stale (besides the values' own trails). */
  @NotNull
  default TrailItemSet getGlobalTrail() {
    return TrailItemSet.None.NONE;
  }
}
