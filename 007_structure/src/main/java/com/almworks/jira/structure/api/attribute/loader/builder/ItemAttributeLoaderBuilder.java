package com.almworks.jira.structure.api.attribute.loader.builder;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an item loader: for which item types (or any), the class of the item object, and how the value is
 * computed: from the item ({@link #valueFunction}), from its identity ({@link #valueFunctionII}) or as an
 * attribute value from the item and the context ({@link #valueFunctionAV}).
 */
public class ItemAttributeLoaderBuilder<T, I> extends AbstractLoaderBuilder<T, ItemAttributeLoaderBuilder<T, I>> {
  private final Set<String> myItemTypes = new LinkedHashSet<>();
  private boolean myAnyItemType;
  private Class<I> myItemClass;
  private Function<? super I, ? extends T> myValueFunction;
  private Function<ItemIdentity, ? extends T> myIdentityFunction;
  private BiFunction<? super I, ItemAttributeContext, AttributeValue<T>> myAttributeValueFunction;
  private Function<? super I, ItemIdentity> myItemTrail;

  public ItemAttributeLoaderBuilder() {
  }

  public ItemAttributeLoaderBuilder(@NotNull AttributeSpec<T> spec) {
    spec(spec);
  }

  public ItemAttributeLoaderBuilder<T, I> itemType(@NotNull String... itemTypes) {
    myItemTypes.addAll(Arrays.asList(itemTypes));
    return this;
  }

  public ItemAttributeLoaderBuilder<T, I> anyItemType() {
    myAnyItemType = true;
    return this;
  }

  @SuppressWarnings("unchecked")
  public <X> ItemAttributeLoaderBuilder<T, X> itemClass(@NotNull Class<X> itemClass) {
    // The same builder object is returned under a new item type parameter. Functions already set
    // stay in place, typed for the earlier item type, so set the class before the value functions.
    ItemAttributeLoaderBuilder<T, X> self = (ItemAttributeLoaderBuilder<T, X>) this;
    self.myItemClass = itemClass;
    return self;
  }

  public ItemAttributeLoaderBuilder<T, I> valueFunction(@NotNull Function<? super I, ? extends T> function) {
    myValueFunction = function;
    return this;
  }

  public ItemAttributeLoaderBuilder<T, I> valueFunction(@NotNull BiFunction<? super I, ItemAttributeContext, ? extends T> function) {
    // The two-argument form is stored as the attribute-value function, so it and valueFunctionAV
    // replace each other; its result is wrapped with ofNullable.
    myAttributeValueFunction = (item, context) -> AttributeValue.ofNullable(function.apply(item, context));
    return this;
  }

  /** The value also depends on the value of this attribute (for the same row). */
  public ItemAttributeLoaderBuilder<T, I> dependency(@NotNull AttributeSpec<?> dependency) {
    myDependencies.add(dependency);
    return this;
  }

  public ItemAttributeLoaderBuilder<T, I> dependencies(@NotNull AttributeSpec<?>... dependencies) {
    Collections.addAll(myDependencies, dependencies);
    return this;
  }

  /**
   * The value is also read from another item, which the function gives for the item (or null): the value carries it
   * in its trail, so that a change of that item recalculates the value.
   */
  public ItemAttributeLoaderBuilder<T, I> itemTrail(@NotNull Function<? super I, ItemIdentity> trail) {
    myItemTrail = trail;
    return this;
  }

  public ItemAttributeLoaderBuilder<T, I> valueFunctionII(@NotNull Function<ItemIdentity, ? extends T> function) {
    myIdentityFunction = function;
    return this;
  }

  public ItemAttributeLoaderBuilder<T, I> valueFunctionAV(@NotNull BiFunction<? super I, ItemAttributeContext, AttributeValue<T>> function) {
    myAttributeValueFunction = function;
    return this;
  }

  @NotNull
  public ItemAttributeLoader<T> build() {
    // At least one of the three value functions must be set.
    if (myValueFunction == null && myIdentityFunction == null && myAttributeValueFunction == null) {
      throw new IllegalStateException("no value function for " + mySpec);
    }
    // Both item functions need the class to fetch the item; the identity function alone needs
    // none.
    if ((myValueFunction != null || myAttributeValueFunction != null) && myItemClass == null) {
      throw new IllegalStateException("no item class for " + mySpec);
    }
    return new Loader<>(this);
  }

  private static final class Loader<T, I> extends BuiltLoader<T> implements ItemAttributeLoader<T> {
    private final Set<String> myItemTypes;
    private final boolean myAnyItemType;
    private final Class<I> myItemClass;
    private final Function<? super I, ? extends T> myValueFunction;
    private final Function<ItemIdentity, ? extends T> myIdentityFunction;
    private final BiFunction<? super I, ItemAttributeContext, AttributeValue<T>> myAttributeValueFunction;
    private final Function<? super I, ItemIdentity> myItemTrail;

    Loader(ItemAttributeLoaderBuilder<T, I> b) {
      super(b);
      myItemTypes = Collections.unmodifiableSet(new LinkedHashSet<>(b.myItemTypes));
      // With no types given, every type is supported, the same as after anyItemType.
      myAnyItemType = b.myAnyItemType || b.myItemTypes.isEmpty();
      myItemClass = b.myItemClass;
      myValueFunction = b.myValueFunction;
      myIdentityFunction = b.myIdentityFunction;
      myAttributeValueFunction = b.myAttributeValueFunction;
      myItemTrail = b.myItemTrail;
    }

    public boolean isItemTypeSupported(@NotNull String itemType) {
      return myAnyItemType || myItemTypes.contains(itemType);
    }

    @Nullable
    public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      // The identity function takes priority. When it is set, the item is never fetched and the
      // other functions and itemTrail are not used.
      if (myIdentityFunction != null) return AttributeValue.ofNullable(myIdentityFunction.apply(itemId));
      I item = context.getItem(myItemClass);
      // If the context cannot give the item as this class, the value is undefined and no function
      // runs.
      if (item == null) return AttributeValue.undefined();
      // When both are set, the attribute-value function wins over the one-argument item function.
      AttributeValue<T> value = myAttributeValueFunction != null ? myAttributeValueFunction.apply(item, context)
        : AttributeValue.ofNullable(myValueFunction.apply(item));
      // A null result of the attribute-value function is returned as it is. The trail is added
      // only when itemTrail is set, with whatever identity it gives for the item.
      return value == null || myItemTrail == null ? value : value.withTrail(myItemTrail.apply(item));
    }
  }
}
