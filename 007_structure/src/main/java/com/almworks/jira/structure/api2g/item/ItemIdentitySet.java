package com.almworks.jira.structure.api2g.item;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mutable set of item identities, kept by item type so that the IDs of one type can be taken at once.
 */
public class ItemIdentitySet extends AbstractSet<ItemIdentity> {
  /**
   * Item types keep their insertion order, and so do the items within each type. Iteration follows
   * both orders.
   */
  private final Map<String, Set<ItemIdentity>> myByType = new LinkedHashMap<>();
  /**
   * Kept separately so that size is O(1). add, remove, clear and the iterator's remove must keep
   * it in step.
   */
  private int mySize;
  private boolean myImmutable;

  public ItemIdentitySet() {
  }

  public ItemIdentitySet(@Nullable Collection<? extends ItemIdentity> items) {
    if (items != null) addAll(items);
  }

  @NotNull
  public static ItemIdentitySet of(@NotNull String itemType, @Nullable LongIterable ids) {
    ItemIdentitySet r = new ItemIdentitySet();
    if (ids != null) {
      for (LongIterator it : ids) r.add(ItemIdentity.longId(itemType, it.value()));
    }
    return r;
  }

  @NotNull
  public static ItemIdentitySet of(@NotNull String itemType, @Nullable Iterable<String> ids) {
    ItemIdentitySet r = new ItemIdentitySet();
    if (ids != null) {
      for (String id : ids) {
        if (id != null) r.add(ItemIdentity.stringId(itemType, id));
      }
    }
    return r;
  }

  @NotNull
  public static ItemIdentitySet of(ItemIdentity... items) {
    ItemIdentitySet r = new ItemIdentitySet();
    for (ItemIdentity item : items) {
      if (item != null) r.add(item);
    }
    return r;
  }

  /** Makes this set read-only: changes then throw UnsupportedOperationException. */
  @NotNull
  public ItemIdentitySet makeImmutable() {
    myImmutable = true;
    return this;
  }

  private void checkMutable() {
    if (myImmutable) throw new UnsupportedOperationException("immutable set");
  }

  @Override
  public boolean add(@Nullable ItemIdentity item) {
    // Checked before the null test, so adding null to an immutable set throws too.
    checkMutable();
    // Null is ignored instead of throwing, so the factory methods and constructors can pass
    // through lists that may hold nulls.
    if (item == null) return false;
    boolean added = myByType.computeIfAbsent(item.getItemType(), t -> new LinkedHashSet<>()).add(item);
    if (added) mySize++;
    return added;
  }

  @Override
  public boolean contains(@Nullable Object o) {
    // Looks only in the set for the object's type, so non-identities and unknown types return
    // false at once.
    if (!(o instanceof ItemIdentity)) return false;
    Set<ItemIdentity> set = myByType.get(((ItemIdentity) o).getItemType());
    return set != null && set.contains(o);
  }

  @Override
  public boolean remove(@Nullable Object o) {
    checkMutable();
    if (!(o instanceof ItemIdentity)) return false;
    String type = ((ItemIdentity) o).getItemType();
    Set<ItemIdentity> set = myByType.get(type);
    if (set == null || !set.remove(o)) return false;
    // Empty type buckets are dropped here so that the map holds only types that have items.
    if (set.isEmpty()) myByType.remove(type);
    mySize--;
    return true;
  }

  @Override
  public void clear() {
    checkMutable();
    myByType.clear();
    mySize = 0;
  }

  @Override
  public int size() {
    return mySize;
  }

  @NotNull
  @Override
  public Iterator<ItemIdentity> iterator() {
    Iterator<Set<ItemIdentity>> sets = myByType.values().iterator();
    return new Iterator<ItemIdentity>() {
      private Iterator<ItemIdentity> myCurrent = Collections.emptyIterator();
      private Iterator<ItemIdentity> myLast;

      public boolean hasNext() {
        while (!myCurrent.hasNext() && sets.hasNext()) myCurrent = sets.next().iterator();
        return myCurrent.hasNext();
      }

      public ItemIdentity next() {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        myLast = myCurrent;
        return myCurrent.next();
      }

      public void remove() {
        // This remove can leave an empty per-type set in the map, which later readers must allow
        // for.
        checkMutable();
        if (myLast == null) throw new IllegalStateException();
        myLast.remove();
        myLast = null;
        mySize--;
      }
    };
  }

  /** Item types that have items in the set. */
  @NotNull
  public Set<String> getItemTypes() {
    Set<String> r = new LinkedHashSet<>();
    for (Map.Entry<String, Set<ItemIdentity>> e : myByType.entrySet()) {
      // Skips empty per-type sets, which the iterator's remove can leave behind.
      if (!e.getValue().isEmpty()) r.add(e.getKey());
    }
    return r;
  }

  /** Long IDs of the items of the type. */
  @NotNull
  public LongList longIds(@Nullable String itemType) {
    Set<ItemIdentity> set = myByType.get(itemType);
    if (set == null || set.isEmpty()) return LongList.EMPTY;
    // Sized for the whole bucket. String-id items are skipped, so the list may be shorter than the
    // bucket.
    LongArray r = new LongArray(set.size());
    for (ItemIdentity id : set) {
      if (id.isLongId()) r.add(id.getLongId());
    }
    return r;
  }

  /** String IDs of the items of the type. */
  @NotNull
  public Set<String> stringIds(@Nullable String itemType) {
    Set<ItemIdentity> set = myByType.get(itemType);
    if (set == null || set.isEmpty()) return Collections.emptySet();
    // Only string-id items are included, so the set may be empty even when the type has items.
    Set<String> r = new LinkedHashSet<>();
    for (ItemIdentity id : set) {
      if (id.isStringId()) r.add(id.getStringId());
    }
    return r;
  }

  /** A new set of the items of the type. */
  @NotNull
  public ItemIdentitySet copyAllOfType(@Nullable String itemType) {
    // The result is a new, mutable set even when this set is immutable. An unknown or null type
    // gives an empty set.
    ItemIdentitySet r = new ItemIdentitySet();
    Set<ItemIdentity> set = myByType.get(itemType);
    if (set != null) r.addAll(set);
    return r;
  }
}
