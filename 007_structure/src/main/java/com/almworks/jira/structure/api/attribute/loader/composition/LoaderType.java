package com.almworks.jira.structure.api.attribute.loader.composition;

import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of attribute loaders; a loader of one kind can be adapted to the kinds after it (see AttributeLoaderAdapter).
 */
public enum LoaderType {
  /**
   * Order matters: getType returns the first kind that matches. A loader implementing several of
   * these interfaces takes the earliest one listed, and adaptation runs toward later kinds.
   */
  DERIVED(DerivedAttributeLoader.class),
  ITEM(ItemAttributeLoader.class),
  SINGLE_ROW(SingleRowAttributeLoader.class),
  AGGREGATE(AggregateAttributeLoader.class),
  PROPAGATE(PropagateAttributeLoader.class),
  SCANNING(ScanningAttributeLoader.class);

  @NotNull
  private final Class<?> myLoaderClass;

  LoaderType(@NotNull Class<?> loaderClass) {
    myLoaderClass = loaderClass;
  }

  @NotNull
  public static LoaderType getType(@NotNull AttributeLoader<?> loader) {
    for (LoaderType type : values()) {
      // Loaders of none of these kinds are rejected with IllegalArgumentException.
      if (type.myLoaderClass.isInstance(loader)) return type;
    }
    throw new IllegalArgumentException("unknown kind of loader " + loader);
  }

  @NotNull
  public static LoaderType getType(@NotNull Class<?> loaderClass) {
    for (LoaderType type : values()) {
      // This is the class-level form of the check above, for when only the loader class is known.
      if (type.myLoaderClass.isAssignableFrom(loaderClass)) return type;
    }
    throw new IllegalArgumentException("unknown kind of loader " + loaderClass);
  }
}
