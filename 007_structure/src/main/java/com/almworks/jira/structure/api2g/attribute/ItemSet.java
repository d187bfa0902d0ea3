package com.almworks.jira.structure.api2g.attribute;

import com.almworks.jira.structure.api2g.item.ItemIdentity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * An unchangeable set of items, for example the items that a value was computed from (its trail).
 */
@Immutable
public final class ItemSet {
  /**
   * The constructor is private, and EMPTY, of and add pass it only unmodifiable sets. So no
   * ItemSet can be changed through getItems.
   */
  public static final ItemSet EMPTY = new ItemSet(Collections.<ItemIdentity>emptySet());

  private final Set<ItemIdentity> myItems;

  private ItemSet(Set<ItemIdentity> items) {
    myItems = items;
  }

  @NotNull
  public static ItemSet of(@NotNull ItemIdentity item) {
    return new ItemSet(Collections.singleton(item));
  }

  /**
   * @return a set with the item added (this set if it already holds the item)
   */
  @NotNull
  public ItemSet add(@NotNull ItemIdentity item) {
    // Returns this same instance when nothing would change, so no copy is made.
    if (myItems.contains(item))
      return this;
    // LinkedHashSet keeps the order in which items were added.
    Set<ItemIdentity> items = new LinkedHashSet<ItemIdentity>(myItems);
    items.add(item);
    return new ItemSet(Collections.unmodifiableSet(items));
  }

  @NotNull
  public Set<ItemIdentity> getItems() {
    return myItems;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof ItemSet && myItems.equals(((ItemSet) o).myItems);
  }

  @Override
  public int hashCode() {
    return myItems.hashCode();
  }

  @Override
  public String toString() {
    return myItems.toString();
  }
}
