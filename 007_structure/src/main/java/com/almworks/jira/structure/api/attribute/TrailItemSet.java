/*
 * Describes a set of items as one of six shapes: none, one item, specific items, one item type,
 * specific types, or all items. expand returns this when nothing new is added and otherwise
 * returns a new shape that covers both inputs. Item sets that grow past SPECIFIC_ITEMS_LIMIT
 * collapse to the set of their item types, and type sets past SPECIFIC_TYPES_LIMIT collapse to
 * AllItems, so precision is traded for size. equals, hashCode and toString all go through a
 * Collector that flattens any shape into plain sets, so different shapes with the same members are
 * equal. cardinality tells the Collector what to allocate: positive for items, negative for types,
 * zero for empty, MAX_VALUE for all.
 */
package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.annotations.PublicApi;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * To optimize heap usage the trail is represented here in several differently-sized ways
 * - truly empty (items applicable, none accessible)
 * - single item
 * - multiple specific items
 * - single item type (span of multiple items)
 * - multiple item types
 * - all items
 * 
 * Do not expect instances of this class set identity (including for truly empty sets) - i.e. never use ==, always equals.
 */
@PublicApi
public abstract class TrailItemSet {
  /**
   * Empty set; it holds nothing, and expanding it just adopts the argument.
   */
  public static final class None extends TrailItemSet {
    public static final TrailItemSet NONE = new None();

    public None() {
    }

    @Override
    public boolean contains(ItemIdentity id) {
      return false;
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      // None.expand(a) gives OneItem(a); a null item leaves the set as it is.
      return trailItem == null ? this : new OneItem(trailItem);
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable TrailItemSet trailItemSet) {
      return trailItemSet == null ? this : trailItemSet;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visitNone();
    }

    @Override
    int cardinality() {
      return 0;
    }
  }

  /**
   * Exactly one item, matched by equals.
   */
  public static final class OneItem extends TrailItemSet {
    @NotNull private final ItemIdentity myItem;

    public OneItem(@NotNull ItemIdentity item) {
      if (item == null)
        throw new IllegalArgumentException("item cannot be null");
      myItem = item;
    }

    @Override
    public boolean contains(ItemIdentity id) {
      return id != null && id.equals(myItem);
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      // Adding the same item again keeps this instance.
      if (trailItem == null || trailItem.equals(myItem))
        return this;
      // OneItem(a).expand(b) gives SpecificItems {a, b}.
      return new SpecificItems(Arrays.asList(myItem, trailItem));
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable TrailItemSet trailItemSet) {
      // Delegates to the other set so that the larger shape decides the result. For example,
      // OneItem(a).expand(OneType(t)) stays OneType(t) when a has type t and otherwise becomes
      // SpecificTypes {t, type of a}.
      if (trailItemSet == null || trailItemSet instanceof None)
        return this;
      return trailItemSet.expand(myItem);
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

  /**
   * Explicit list of items; constructing it collects into a set, so duplicate inputs count once.
   */
  public static final class SpecificItems extends TrailItemSet {
    @NotNull private final Set<ItemIdentity> myItems;

    public SpecificItems(Stream<ItemIdentity> stream) {
      // getItems hands out this wrapper, which rejects modification.
      myItems = Collections.synchronizedSet(Collections.unmodifiableSet(stream.collect(Collectors.toSet())));
    }

    public SpecificItems(Collection<ItemIdentity> items) {
      this(items.stream());
    }

    @Override
    public boolean contains(ItemIdentity id) {
      return myItems.contains(id);
    }

    @NotNull
    public Set<ItemIdentity> getItems() {
      return myItems;
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      if (trailItem == null || myItems.contains(trailItem))
        return this;
      // The >= check is made before adding, so the size after adding would exceed the limit. With
      // a limit of 3, items {a,b,c} plus d become the types of a, b, c and d.
      if (myItems.size() >= SPECIFIC_ITEMS_LIMIT)
        return ofTypesGivenItems(myItems, trailItem);
      return new SpecificItems(Stream.concat(myItems.stream(), Stream.of(trailItem)));
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable TrailItemSet trailItemSet) {
      if (trailItemSet == null || trailItemSet instanceof None)
        return this;
      else if (trailItemSet instanceof OneItem) {
        OneItem oneItem = (OneItem)trailItemSet;
        // Both item cases go through the union helper, which applies the limit after merging.
        return expand(Collections.singleton(oneItem.myItem));
      } else if (trailItemSet instanceof SpecificItems) {
        SpecificItems items = (SpecificItems)trailItemSet;
        return expand(items.myItems);
      } else if (trailItemSet instanceof OneType || trailItemSet instanceof SpecificTypes) {
        // Items are first reduced to their types and then merged with the type set, so item-level
        // precision is lost. Any other shape, which can only be AllItems, gives ALL_ITEMS.
        return ofTypesGivenItems(myItems, null).expand(trailItemSet);
      } else {
        // fallback
        return AllItems.ALL_ITEMS;
      }
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    int cardinality() {
      return myItems.size();
    }

    /**
     * Copies before merging because myItems is unmodifiable. The result turns into types only when
     * the union is strictly larger than the limit.
     */
    private TrailItemSet expand(Set<ItemIdentity> newItems) {
      Set<ItemIdentity> items = new HashSet<>(myItems);
      items.addAll(newItems);
      return items.size() > SPECIFIC_ITEMS_LIMIT ? ofTypesGivenItems(items, null) : new SpecificItems(items);
    }
  }

  /**
   * Matches every item whose type equals the stored type.
   */
  public static final class OneType extends TrailItemSet {
    @NotNull private final String myItemType;

    public OneType(@NotNull String itemType) {
      if (itemType == null)
        throw new IllegalArgumentException("null itemType");
      myItemType = itemType;
    }

    @NotNull
    public String getItemType() {
      return myItemType;
    }

    @Override
    public boolean contains(ItemIdentity id) {
      return id != null && id.getItemType().equals(myItemType);
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      if (trailItem == null)
        return this;
      String itemType = trailItem.getItemType();
      if (itemType.equals(myItemType))
        return this;
      // OneType(t).expand(item of type u) gives SpecificTypes {t, u}.
      return new SpecificTypes(Arrays.asList(myItemType, itemType));
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable TrailItemSet trailItemSet) {
      if (trailItemSet == null || trailItemSet instanceof None)
        return this;
      else if (trailItemSet instanceof OneType) {
        OneType oneType = (OneType)trailItemSet;
        // Two distinct types go through ofTypes, which yields AllItems if the type limit is below
        // 2.
        return oneType.myItemType.equals(myItemType) ? this : ofTypes(Sets.newHashSet(myItemType, oneType.myItemType));
      } else if (trailItemSet instanceof SpecificTypes) {
        SpecificTypes types = (SpecificTypes) trailItemSet;
        // Reuses the SpecificTypes union so the type-limit check stays in one place.
        return types.expand(Collections.singleton(myItemType));
      } else {
        // The remaining shapes hold items or all items; they are converted to types by
        // mergeItemsToTypes.
        return mergeItemsToTypes(this, trailItemSet);
      }
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    int cardinality() {
      // A negative value marks a type set; -1 means one type.
      return -1;
    }
  }

  /**
   * Set of item types, holding at most SPECIFIC_TYPES_LIMIT entries.
   */
  public static final class SpecificTypes extends TrailItemSet {
    @NotNull private final Set<String> myTypes;

    public SpecificTypes(Stream<String> types) {
      myTypes = Collections.synchronizedSet(Collections.unmodifiableSet(types.collect(Collectors.toSet())));
    }

    public SpecificTypes(Collection<String> types) {
      this(types.stream());
    }

    @Override
    public boolean contains(ItemIdentity id) {
      return id != null && myTypes.contains(id.getItemType());
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable ItemIdentity trailItem) {
      if (trailItem == null || myTypes.contains(trailItem.getItemType()))
        return this;
      // With the limit at 10, ten types plus an eleventh new type become AllItems.
      if (myTypes.size() >= SPECIFIC_TYPES_LIMIT)
        return AllItems.ALL_ITEMS;
      return new SpecificTypes(Stream.concat(myTypes.stream(), Stream.of(trailItem.getItemType())));
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable TrailItemSet trailItemSet) {
      if (trailItemSet == null || trailItemSet instanceof None)
        return this;
      else if (trailItemSet instanceof OneType) {
        OneType oneType = (OneType)trailItemSet;
        // A type that is already present keeps this instance, as does a subset of types below.
        return myTypes.contains(oneType.myItemType) ? this : expand(Collections.singleton(oneType.myItemType));
      } else if (trailItemSet instanceof SpecificTypes) {
        SpecificTypes plusTypes = (SpecificTypes) trailItemSet;
        return myTypes.containsAll(plusTypes.myTypes) ? this : expand(plusTypes.myTypes);
      } else {
        return mergeItemsToTypes(this, trailItemSet);
      }
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    int cardinality() {
      // Negative count tells Collector to gather types; its magnitude sizes the Collector's
      // HashSet.
      return -myTypes.size();
    }

    @NotNull
    public Set<String> getTypes() {
      return myTypes;
    }

    private TrailItemSet expand(Set<String> newTypes) {
      Set<String> types = new HashSet<>(myTypes);
      types.addAll(newTypes);
      // The limit applies after the union, so {t1..t8} merged with {t9, t10, t11} under a limit of
      // 10 gives AllItems.
      return types.size() > SPECIFIC_TYPES_LIMIT ? AllItems.ALL_ITEMS : new SpecificTypes(types);
    }
  }

  /**
   * Contains every item; expanding it never changes it.
   */
  public static final class AllItems extends TrailItemSet {
    public static final TrailItemSet ALL_ITEMS = new AllItems();

    public AllItems() {
    }

    @Override
    public boolean contains(ItemIdentity id) {
      return true;
    }

    @NotNull
    @Override
    public TrailItemSet expand(ItemIdentity trailItem) {
      return this;
    }

    @NotNull
    @Override
    public TrailItemSet expand(@Nullable TrailItemSet trailItemSet) {
      return this;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visitAll();
    }

    @Override
    int cardinality() {
      // MAX_VALUE makes the Collector allocate nothing and skips the empty check in isEmpty.
      return Integer.MAX_VALUE;
    }
  }

  /**
   * One callback per shape; None and AllItems have no payload.
   */
  public interface Visitor {
    void visitNone();
    void visit(OneItem set);
    void visit(SpecificItems set);
    void visit(OneType set);
    void visit(SpecificTypes set);
    void visitAll();
  }

  /**
   * Flattens the shapes into per-item and per-type callbacks, leaving only visitAll for
   * implementers to handle.
   */
  public interface ReadVisitor extends Visitor {
    void visitItem(ItemIdentity item);
    void visitType(String type);

    @Override default void visitNone() {
    }
    @Override default void visit(OneItem set) {
      visitItem(set.getItem());
    }
    @Override default void visit(SpecificItems set) {
      for (ItemIdentity item : set.getItems())
        visitItem(item);
    }
    @Override default void visit(OneType set) {
      visitType(set.getItemType());
    }
    @Override default void visit(SpecificTypes set) {
      for (String type : set.getTypes())
        visitType(type);
    }
  }

  public static class Collector implements ReadVisitor {
    private boolean myAll;
    private Set<String> myTypes;
    private Set<ItemIdentity> myItems;

    /**
     * Cardinality 3 allocates an item set of capacity 3, -2 allocates a type set of capacity 2,
     * and 0 or MAX_VALUE allocates nothing.
     */
    private Collector(int cardinality) {
      if (cardinality > 0 && cardinality < Integer.MAX_VALUE)
        myItems = new HashSet<>(cardinality);
      else if (cardinality < 0)
        myTypes = new HashSet<>(-cardinality);
      // all items - no collections needed
    }

    /**
     * Creates a Collector, fills it by visiting the set, and returns it; this is the single entry
     * point, since the constructor is private.
     */
    public static Collector collect(TrailItemSet set) {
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
        // A shape that reported the wrong cardinality trips the assertion when assertions are
        // enabled. Otherwise the set is allocated here so that no member is lost.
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

    /**
     * Collections that were never allocated stay null, so an empty set and an unallocated one
     * differ; equals in TrailItemSet only compares Collectors built from equal cardinalities.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Collector collector = (Collector) o;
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
      if (myAll)
        return "{ALL}";
      String types = myTypes == null ? "" : StringUtils.join(myTypes, ',');
      String items = myItems == null ? "" : StringUtils.join(myItems, ',');
      // The comma is added only when both parts are non-empty; for example, types {issue} with no
      // items print as "{issue}".
      String comma = !types.isEmpty() && !items.isEmpty() ? "," : "";
      return "{" + types + comma + items + "}";
    }
  }

  /**
   * Both limits are read once, when the class is loaded.
   */
  private static final int SPECIFIC_ITEMS_LIMIT = DarkFeatures.getInteger("structure.trail.itemLimit", Integer.MAX_VALUE - 1);
  private static final int SPECIFIC_TYPES_LIMIT = DarkFeatures.getInteger("structure.trail.typeLimit", 10);

  /**
   * A private constructor allows only the nested shapes as subclasses, which the instanceof chains
   * in expand rely on.
   */
  private TrailItemSet() {
  }

  public abstract boolean contains(@Nullable ItemIdentity id);

  @NotNull
  public abstract TrailItemSet expand(@Nullable ItemIdentity trailItem);

  @NotNull
  public abstract TrailItemSet expand(@Nullable TrailItemSet trailItemSet);

  public abstract void accept(@NotNull Visitor visitor);

  public final boolean isEmpty() {
    return cardinality() == 0;
  }

  abstract int cardinality();

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof TrailItemSet)) return false;
    TrailItemSet that = (TrailItemSet) obj;
    // Cheap rejection before collecting. For example, OneType(t) and a one-element SpecificTypes
    // {t} both report -1 and then compare equal by content.
    if (this.cardinality() != that.cardinality())
      return false;
    return Collector.collect(this).equals(Collector.collect(that));
  }

  /**
   * Zero means not yet computed.
   */
  private int myHashCode;

  @Override
  public final int hashCode() {
    int hashCode = myHashCode;
    if (hashCode == 0) {
      hashCode = Collector.collect(this).hashCode();
      // A real hash of 0 is stored as -1 so that it is not recomputed on every call.
      if (hashCode == 0)
        hashCode = -1;
      myHashCode = hashCode;
    }
    return hashCode;
  }

  @Override
  public final String toString() {
    return Collector.collect(this).toString();
  }

  /**
   * Chooses the smallest shape: no ids give NONE, one id gives OneItem, and more ids give
   * SpecificItems up to the limit, or their types past it.
   */
  public static TrailItemSet of(ItemIdentity... ids) {
    if (ids == null || ids.length == 0)
      return None.NONE;
    else if (ids.length == 1)
      return new OneItem(ids[0]);
    else if (ids.length <= SPECIFIC_ITEMS_LIMIT)
      return new SpecificItems(Arrays.asList(ids));
    else
      return ofTypesGivenItems(Arrays.asList(ids), null);
  }

  /**
   * Same sizing as of, but for types; past the type limit the result is AllItems.
   */
  public static TrailItemSet ofTypes(Collection<String> types) {
    if (types == null || types.isEmpty())
      return None.NONE;
    else if (types.size() == 1)
      return new OneType(types.iterator().next());
    else if (types.size() <= SPECIFIC_TYPES_LIMIT)
      return new SpecificTypes(types);
    else
      return AllItems.ALL_ITEMS;
  }

  @Nullable
  public static TrailItemSet fromValues(Collection<? extends AttributeValue<?>> values) {
    // Null values and empty trails are skipped, and the rest are merged left to right with expand.
    // Returns null when nothing remains, including for an empty collection.
    return values.stream().filter(Objects::nonNull)
            .map(AttributeValue::getAdditionalDataTrail)
            .filter(trail -> !trail.isEmpty())
            .reduce(TrailItemSet::expand).orElse(null);
  }

  /**
   * Null ids are dropped before the types are taken, so the result depends only on non-null items.
   */
  private static TrailItemSet ofTypesGivenItems(Collection<ItemIdentity> items, @Nullable ItemIdentity oneMoreItem) {
    Stream<ItemIdentity> stream = items.stream();
    if (oneMoreItem != null)
      stream = Stream.concat(stream, Stream.of(oneMoreItem));
    Set<String> types = stream.map(id -> id == null ? null : id.getItemType())
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    return ofTypes(types);
  }
  
  /**
   * typesSet is a OneType or SpecificTypes. Item shapes are reduced to types before merging, and
   * any other shape is taken to be AllItems.
   */
  private static TrailItemSet mergeItemsToTypes(TrailItemSet typesSet, TrailItemSet itemsSet) {
    if (itemsSet instanceof OneItem) {
      OneItem oneItem = (OneItem) itemsSet;
      return typesSet.expand(oneItem.myItem);
    } else if (itemsSet instanceof SpecificItems) {
      SpecificItems items = (SpecificItems) itemsSet;
      return typesSet.expand(ofTypesGivenItems(items.myItems, null));
    } else {
      assert itemsSet instanceof AllItems;
      return AllItems.ALL_ITEMS;
    }
  }
}
