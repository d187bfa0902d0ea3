package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item loader that reads the item as an object of the class and computes the value from it.
 */
public abstract class ItemClassAttributeLoader<I, T> extends ItemTypeAttributeLoader<T> {
  @NotNull
  private final Class<I> myItemClass;

  protected ItemClassAttributeLoader(@NotNull AttributeSpec<T> spec, @NotNull Class<I> itemClass, @NotNull String... itemTypes) {
    super(spec, itemTypes);
    myItemClass = itemClass;
  }

  @Nullable
  public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
    // If the context cannot give the item as an object of this class, the value is undefined and
    // getValue is not called, so subclasses always get a non-null item.
    I item = context.getItem(myItemClass);
    return item == null ? AttributeValue.undefined() : getValue(item, context);
  }

  @Nullable
  protected abstract AttributeValue<T> getValue(@NotNull I item, @NotNull ItemAttributeContext context);
}
