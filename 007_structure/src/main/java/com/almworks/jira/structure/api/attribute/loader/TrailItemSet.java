/*
 * Models the set of items that a trail may still need, as six kinds: nothing, one item, a bounded
 * set of items, one item type, a bounded set of types, or everything. The static factories dedupe
 * and drop nulls, then pick the narrowest kind that fits, widening items to their types and types
 * to everything once the size limits are passed. expand and union never change a set; they return
 * this, the other set, or a new set built through the same factories. Equality, hashing and
 * printing flatten any kind through Collector, a visitor sized by cardinality, whose sign tells
 * item-based kinds from type-based ones.
 */
package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.annotations.Internal;
import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Represents the set of items that we would need if we were to advance from the given trail.</p>
 *
 * <p>The idea is that trails representing different paths through one graph may overlap in terms of needed items,
 * and then the data may be loaded incrementally after coming to the intersection of two trails. Or we may find
 * that one trail actually contains everything that we may need from another trail.</p>
 *
 * <p>This sort of operates on a "top" metaphor. The needed item set is either a {@code *} or, the types of top items
 * are {@code type}s, or the top items are {@code i1}, {@code i2}, etc.</p>
 */
@PublicApi
public abstract class TrailItemSet {
  /**
   * Above this many distinct items, of() keeps only the items' types. The value is read once from
   * a dark feature, defaulting to 50. It is non-final and package-visible so tests can change it,
   * and the factories read it on each call.
   */
  @Internal
  @VisibleForTesting
  static int SPECIFIC_ITEMS_LIMIT = DarkFeatures.getInteger(
      "structure.trail.itemLimit", 50);
  /**
   * Above this many distinct types, createFromTypes returns AllItems instead of a type set.
   */
  @Internal
  @VisibleForTesting
  static int SPECIFIC_TYPES_LIMIT = DarkFeatures.getInteger(
      "structure.trail.typeLimit", 10);

  /**
   * Cached content hash, where 0 means not yet computed. It is the only field of the base class
   * that changes after construction.
   */
  private int myHashCode;

  /**
   * A private constructor means only the classes nested in this file can extend TrailItemSet.
   */
  private TrailItemSet() {}

  public abstract boolean contains(@Nullable ItemIdentity id);

  public boolean containsAny(@Nullable Collection<ItemIdentity> itemIds) {
    if (itemIds == null) {
      return false;
    }
    // An empty collection also yields false. Each element goes through the subclass's contains, so
    // null elements are handled there.
    return itemIds.stream().anyMatch(this::contains);
  }

  @NotNull
  public abstract TrailItemSet expand(@Nullable ItemIdentity trailItem);

  @NotNull
  public abstract TrailItemSet union(@Nullable TrailItemSet anotherSet);

  public abstract void accept(@NotNull Visitor visitor);

  /**
   * Only a zero cardinality counts as empty, which the factories produce only as None.
   */
  public final boolean isEmpty() {
    return cardinality() == 0;
  }

  /**
   * Meaning is like with {@link java.util.Collection#size()}, though:
   * <ul>
   *   <li>{@code < 0} means {@code -cardinality} {@code type}s</li>
   *   <li>{@code Integer.MAX_VALUE} means "all" according to {@code *}'s semantics</li>
   * </ul>
   */
  abstract int cardinality();

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof TrailItemSet)) {
      return false;
    }
    TrailItemSet that = (TrailItemSet) obj;
    // Cardinality encodes both the kind (by sign) and the size, so a mismatch rejects cheaply
    // before both sets are flattened.
    if (cardinality() != that.cardinality()) {
      return false;
    }
    return Collector.collect(this).equals(Collector.collect(that));
  }

  @Override
  public final int hashCode() {
    // The field is read into a local once, so the check and the return use the same value.
    int hashCode = myHashCode;
    if (hashCode == 0) {
      hashCode = Collector.collect(this).hashCode();
      // however, 0 has a meaning of "not set", so we set it to something else
      if (hashCode == 0) {
        // A content hash of exactly 0 would otherwise be recomputed on every call; storing -1
        // marks it as computed.
        hashCode = -1;
      }
      myHashCode = hashCode;
    }
    return hashCode;
  }

  @Override
  public String toString() {
    return Collector.collect(this).toString();
  }

  public static TrailItemSet of(ItemIdentity... ids) {
    return of(Arrays.asList(ids));
  }

  /**
   * Example with the item limit at 50: 3 distinct non-null ids give SpecificItems, and 60 ids give
   * the set of their distinct types, so two types give SpecificTypes. A null, empty or all-null
   * input gives None.
   */
  public static TrailItemSet of(Collection<ItemIdentity> ids) {
    Set<ItemIdentity> idsSet = toSetWithoutNulls(ids);
    if (idsSet == null || idsSet.size() == 0) {
      return None.NONE;
    }
    if (idsSet.size() == 1) {
      return new OneItem(idsSet.iterator().next());
    }
    if (idsSet.size() <= SPECIFIC_ITEMS_LIMIT) {
      return new SpecificItems(idsSet);
    }
    return createFromTypes(converterItemsToItemTypes(idsSet));
  }

  /**
   * Null elements are dropped. If every element is null, the empty set leads to None.
   */
  public static TrailItemSet ofTypes(Collection<String> types) {
    if (types == null) {
      return None.NONE;
    }
    return createFromTypes(toSetWithoutNulls(types));
  }

  /**
   * Example with the type limit at 10: 1 type gives OneType, 4 give SpecificTypes, and 11 give
   * ALL_ITEMS.
   */
  private static TrailItemSet createFromTypes(@NotNull Set<String> typesSet) {
    if (typesSet.isEmpty()) {
      return None.NONE;
    }
    if (typesSet.size() == 1) {
      return new OneType(typesSet.iterator().next());
    }
    if (typesSet.size() <= SPECIFIC_TYPES_LIMIT) {
      return new SpecificTypes(typesSet);
    }
    return AllItems.ALL_ITEMS;
  }

  /**
   * Items whose getItemType() returns null are dropped, so widening can shrink to None if no item
   * has a type.
   */
  private static Set<String> converterItemsToItemTypes(@NotNull Set<ItemIdentity> items) {
    return items.stream()
        .map(id -> (id == null) ? null : id.getItemType())
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  /**
   * A null input stays null instead of becoming an empty set; of() checks for that case.
   */
  private static <T> Set<T> toSetWithoutNulls(Collection<T> collection) {
    return (collection == null)
        ? null
        : collection.stream().filter(Objects::nonNull).collect(Collectors.toSet());
  }

  /**
   * Adds one item to the existing ones and reclassifies through of(). For example, 50 specific
   * items plus a new one make 51, which exceeds the default limit and becomes a type set. ids must
   * not be null.
   */
  static TrailItemSet of(Collection<ItemIdentity> ids, ItemIdentity itemIdentity) {
    ArrayList<ItemIdentity> itemIdentities = new ArrayList<>(ids.size() + 1);
    itemIdentities.addAll(ids);
    itemIdentities.add(itemIdentity);
    return of(itemIdentities);
  }

  /**
   * Both collections must be non-null. Unlike the public ofTypes, elements are not filtered for
   * null here.
   */
  static TrailItemSet ofTypes(Collection<String> typesCollectionA, Collection<String> typesCollectionB) {
    return createFromTypes(
        Stream
            .concat(typesCollectionA.stream(), typesCollectionB.stream())
            .collect(Collectors.toSet())
    );
  }

  /**
   * Merges a type collection with one more type and reclassifies through createFromTypes, for
   * example 10 types plus a new one give AllItems at the default limit.
   */
  static TrailItemSet ofTypes(Collection<String> typesCollectionA, String oneMoreType) {
    return createFromTypes(
        Stream
            .concat(typesCollectionA.stream(), Stream.of(oneMoreType))
            .collect(Collectors.toSet())
    );
  }


  public static final class None extends TrailItemSet {
    public None() {
      super();
    }

    /**
     * Shared empty instance returned by the factories; the public constructor still allows other
     * None instances.
     */
    public static final TrailItemSet NONE = new None();

    @Override
    public boolean contains(ItemIdentity id) {
      return false;
    }

    @Override
    @NotNull
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      if (trailItem == null) {
        return this;
      }
      // Adding one item to nothing gives exactly that item.
      return new OneItem(trailItem);
    }

    @Override
    @NotNull
    public TrailItemSet union(@Nullable TrailItemSet anotherSet) {
      if (anotherSet == null) {
        return this;
      }
      // The union with nothing is simply the other set, returned as is.
      return anotherSet;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visitNone();
    }

    @Override
    int cardinality() {
      return 0;
    }

    @Override
    public String toString() {
      return "{}";
    }
  }


  public static final class OneItem extends TrailItemSet {
    // should ideally be guaranteed not null
    private final ItemIdentity myItem;

    private OneItem(ItemIdentity item) {
      myItem = item;
    }

    @Override
    public boolean contains(ItemIdentity id) {
      // A null id never matches, even though myItem itself is not checked for null.
      return id != null && id.equals(myItem);
    }

    @Override
    @NotNull
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      if (trailItem == null || trailItem.equals(myItem)) {
        return this;
      }
      // The two items are distinct here, so of() normally yields SpecificItems, unless the item
      // limit is set below 2.
      return of(myItem, trailItem);
    }

    @Override
    @NotNull
    public TrailItemSet union(@Nullable TrailItemSet anotherSet) {
      if (anotherSet == null) {
        return this;
      }
      // Delegating to the other set's expand lets that set's kind decide how this single item is
      // merged in.
      return anotherSet.expand(myItem);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    int cardinality() {
      return 1;
    }

    @NotNull
    public ItemIdentity getItem() {
      return myItem;
    }
  }


  public static final class SpecificItems extends TrailItemSet {
    // should ideally be guaranteed not null
    @NotNull
    private final Set<ItemIdentity> myItems;

    private SpecificItems(Set<ItemIdentity> itemsSet) {
      // Wraps the given set in an unmodifiable view rather than copying it; the factories hand
      // over freshly collected sets.
      myItems = Collections.unmodifiableSet(itemsSet);
    }

    @Override
    public boolean contains(ItemIdentity id) {
      return myItems.contains(id);
    }

    @NotNull
    public Set<ItemIdentity> getItems() {
      return myItems;
    }

    @Override
    @NotNull
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      if (trailItem == null) {
        return this;
      }
      if (myItems.contains(trailItem)) {
        return this;
      }
      // Rebuilding through of() lets the result widen to types when the item limit is exceeded.
      return of(myItems, trailItem);
    }

    @Override
    @NotNull
    public TrailItemSet union(@Nullable TrailItemSet anotherSet) {
      // These shortcuts check the kind, so they fire for any None or AllItems instance.
      if (anotherSet == null || anotherSet instanceof None) {
        return this;
      }
      if (anotherSet instanceof AllItems) {
        return anotherSet;
      }
      // The other set is type-based, so this set's items are reduced to their types and merged.
      // For example, items of types t1 and t2 united with OneType(t3) give types {t1, t2, t3}.
      if (anotherSet.cardinality() < 0) {
        return ofTypes(
            Collector.collect(anotherSet).getTypes(),
            converterItemsToItemTypes(myItems)
        );
      }
      // Both sides are item-based, so the items are merged and reclassified. For example, 30 items
      // united with 30 other distinct items make 60, which is above the default limit and turns
      // into types.
      Set<ItemIdentity> collectTrailItems = new HashSet<>(myItems);
      collectTrailItems.addAll(Collector.collect(anotherSet).getItems());
      return of(collectTrailItems);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    int cardinality() {
      return myItems.size();
    }
  }


  public static final class OneType extends TrailItemSet {
    // should ideally be guaranteed not null
    private final String myItemType;

    private OneType(String itemType) {
      myItemType = itemType;
    }

    @NotNull
    public String getItemType() {
      return myItemType;
    }

    @Override
    public boolean contains(ItemIdentity id) {
      // Matches by type only, so any item of myItemType is contained. getItemType() is called
      // without a null check.
      return (id != null) && id.getItemType().equals(myItemType);
    }

    @Override
    @NotNull
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      if (trailItem == null) {
        return this;
      }
      String itemType = trailItem.getItemType();
      if (itemType.equals(myItemType)) {
        return this;
      }
      // The two types differ here, so the result is normally a SpecificTypes of both.
      return ofTypes(Arrays.asList(myItemType, itemType));
    }

    @Override
    @NotNull
    public TrailItemSet union(@Nullable TrailItemSet anotherSet) {
      if (anotherSet == null || anotherSet == None.NONE) {
        return this;
      }
      // A negative cardinality means the other set is OneType or SpecificTypes, so only types need
      // merging.
      if (anotherSet.cardinality() < 0) {
        if (anotherSet instanceof OneType) {
          String otherItemType = ((OneType) anotherSet).myItemType;
          if (myItemType.equals(otherItemType)) {
            return this;
          }
          return ofTypes(Arrays.asList(myItemType, otherItemType));
        }
        return ofTypes(Collector.collect(anotherSet).getTypes(), myItemType);
      }
      // The other side is item-based, AllItems, or a None other than the shared instance. Its own
      // union handles mixing with this type set, for example SpecificItems reduces its items to
      // types.
      return anotherSet.union(this);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    int cardinality() {
      return -1;
    }
  }


  public static final class SpecificTypes extends TrailItemSet {
    // should ideally be guaranteed not null
    @NotNull
    private final Set<String> myTypes;

    private SpecificTypes(Set<String> types) {
      myTypes = Collections.unmodifiableSet(types);
    }

    @Override
    public boolean contains(ItemIdentity id) {
      return (id != null) && myTypes.contains(id.getItemType());
    }

    @Override
    @NotNull
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      if (trailItem == null) {
        return this;
      }
      if (myTypes.contains(trailItem.getItemType())) {
        return this;
      }
      // A new type is merged in, which may exceed the type limit and yield AllItems.
      return ofTypes(myTypes, trailItem.getItemType());
    }

    @Override
    @NotNull
    public TrailItemSet union(@Nullable TrailItemSet anotherSet) {
      if (anotherSet == null || anotherSet == None.NONE) {
        return this;
      }
      if (anotherSet.cardinality() < 0) {
        if (anotherSet instanceof OneType) {
          String otherItemType = ((OneType) anotherSet).getItemType();
          if (myTypes.contains(otherItemType)) {
            return this;
          }
          return ofTypes(myTypes, otherItemType);
        }
        // Both sides are type sets, so their types are merged and reclassified against the type
        // limit.
        return ofTypes(myTypes, Collector.collect(anotherSet).getTypes());
      }
      // Same delegation as in OneType: the item-based or AllItems side decides the result.
      return anotherSet.union(this);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    int cardinality() {
      // The size is negated so that cardinality's sign marks this as a type-based set.
      return -myTypes.size();
    }

    @NotNull
    public Set<String> getTypes() {
      return myTypes;
    }
  }


  /**
   * If the top of the trail can be anything, that is equivalent to {@code *}.
   */
  public static final class AllItems extends TrailItemSet {
    public AllItems() {}

    public static final TrailItemSet ALL_ITEMS = new AllItems();

    @Override
    public boolean contains(ItemIdentity id) {
      // Everything is contained, null included.
      return true;
    }

    @Override
    @NotNull
    public TrailItemSet expand(ItemIdentity trailItem) {
      return this;
    }

    @Override
    @NotNull
    public TrailItemSet union(@Nullable TrailItemSet anotherSet) {
      // The union with anything, null included, is still everything.
      return this;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visitAll();
    }

    @Override
    int cardinality() {
      // Collector treats this value as "no collection needed" and allocates neither set.
      return Integer.MAX_VALUE;
    }
  }


  /**
   * Flattens every kind into per-item and per-type callbacks. visitNone does nothing by default,
   * while visitAll has no default and must be supplied by implementors.
   */
  public interface ReadVisitor extends Visitor {
    void visitItem(ItemIdentity item);
    void visitType(String type);

    @Override
    default void visitNone() {}

    @Override
    default void visit(OneItem set) {
      visitItem(set.getItem());
    }

    @Override
    default void visit(SpecificItems set) {
      for (ItemIdentity item : set.getItems()) {
        visitItem(item);
      }
    }

    @Override
    default void visit(OneType set) {
      visitType(set.getItemType());
    }

    @Override
    default void visit(SpecificTypes set) {
      for (String type : set.getTypes()) {
        visitType(type);
      }
    }
  }

  /**
   * Gathers a set's content into plain Java sets, with the all flag for AllItems, so different
   * instances of the same kind can be compared, hashed and printed.
   */
  public static class Collector implements ReadVisitor {
    private Set<String> myTypes;
    private Set<ItemIdentity> myItems;
    private boolean myAll;

    private Collector(int cardinality) {
      // A positive finite cardinality means items are coming, and a negative one means
      // -cardinality types. Zero and MAX_VALUE leave both sets null.
      if (cardinality > 0 && cardinality < Integer.MAX_VALUE) {
        myItems = new HashSet<>(cardinality);
      } else if (cardinality < 0) {
        myTypes = new HashSet<>(-cardinality);
      }
    }

    public static Collector collect(TrailItemSet set) {
      // The collector must be sized from the set's own cardinality before accept, because the
      // visit callbacks expect the matching set to exist.
      Collector collector = new Collector(set.cardinality());
      set.accept(collector);
      return collector;
    }

    public Set<String> getTypes() {
      return myTypes;
    }

    public Set<ItemIdentity> getItems() {
      return myItems;
    }

    public boolean isAll() {
      return myAll;
    }

    @Override
    public void visitItem(ItemIdentity item) {
      if (myItems == null) {
        // This fires only if a set visits items while reporting a non-item cardinality. With
        // assertions disabled, the set is allocated lazily instead.
        assert false : "set reported bad cardinality [" + item + "]";
        myItems = new HashSet<>();
      }
      myItems.add(item);
    }

    @Override
    public void visitType(String type) {
      if (myTypes == null) {
        assert false : "set reported bad cardinality [" + type + "]";
        myTypes = new HashSet<>();
      }
      myTypes.add(type);
    }

    @Override
    public void visitAll() {
      myAll = true;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Collector collector = (Collector) o;
      // Null sets take part in the comparison, so None (both sets null, flag false) differs from
      // AllItems (flag true).
      return myAll == collector.myAll &&
          Objects.equals(myTypes, collector.myTypes) &&
          Objects.equals(myItems, collector.myItems);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myTypes, myItems, myAll);
    }

    @Override
    public String toString() {
      if (myAll) {
        return "{ALL}";
      }
      String types = myTypes == null ? "" : StringUtils.join(myTypes, ',');
      String items = myItems == null ? "" : StringUtils.join(myItems, ',');
      String comma = (!types.isEmpty() && !items.isEmpty()) ? "," : "";
      // Types are printed before items, and None prints "{}".
      return "{" + types + comma + items + "}";
    }
  }

  /**
   * Each of the six kinds has exactly one callback, and accept on each kind calls the matching
   * one.
   */
  public interface Visitor {
    void visitNone();
    void visit(OneItem set);
    void visit(SpecificItems set);
    void visit(OneType set);
    void visit(SpecificTypes set);

    void visitAll();
  }

}
