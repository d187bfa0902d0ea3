package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An item loader for items of the given types.
 */
public abstract class ItemTypeAttributeLoader<T> extends AbstractItemAttributeLoader<T> {
  @NotNull
  private final Set<String> myItemTypes;

  protected ItemTypeAttributeLoader(@NotNull AttributeSpec<T> spec, @NotNull String... itemTypes) {
    super(spec);
    // The array is copied into an ordered set, so duplicates collapse and the first-seen order is
    // kept. With no types given, no type is supported.
    myItemTypes = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(itemTypes)));
  }

  @NotNull
  public Set<String> getItemTypes() {
    return myItemTypes;
  }

  public boolean isItemTypeSupported(@NotNull String itemType) {
    return myItemTypes.contains(itemType);
  }
}
