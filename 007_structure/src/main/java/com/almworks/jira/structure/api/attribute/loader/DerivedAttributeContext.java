package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context of a value being loaded: the values of the attributes it depends on, and ways to tell how long
 * the value holds and what else it depends on.
 */
public interface DerivedAttributeContext extends AttributeContext {
  /** The value of a dependency, which must be among the loader's {@link AttributeLoader#getAttributeDependencies()}. */
  @NotNull
  <V> AttributeValue<V> getDependencyAttributeValue(@NotNull AttributeSpec<V> dependency);

  @Nullable
  default <V> V getDependencyValue(@NotNull AttributeSpec<V> dependency) {
    // Returns only the plain value. Call getDependencyAttributeValue for the full AttributeValue.
    return getDependencyAttributeValue(dependency).getValue();
  }

  /** The structure whose forest is loaded, or 0. */
  long getBaseStructureId();

  /** The value depends on the items in the set as well. */
  void addTrail(@Nullable TrailItemSet trail);

  default void addTrail(@Nullable com.almworks.jira.structure.api.item.ItemIdentity itemId) {
    // A null item adds nothing to the trail.
    if (itemId != null) addTrail(TrailItemSet.of(itemId));
  }

  /** The value is good only for the given time. */
  void valueExpires(long ttl, @NotNull TimeUnit unit);
}
