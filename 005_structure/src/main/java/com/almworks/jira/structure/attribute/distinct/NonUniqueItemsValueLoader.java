/*
 * Aggregate loader that gives each row a map from items that are not unique in the forest to the
 * value of a dependency attribute for each such item. It depends on that attribute and on a
 * per-item count map, whose size is used as the control size, the number of entries a complete
 * result holds. The configured ReductionStrategy combines the row's own entry from getSelfValue
 * with the children's maps through a reducer. Once a map reaches the control size, the reducer
 * returns it without further merging or copying.
 */
package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.reduce.ReductionStrategy;
import com.almworks.jira.structure.api.attribute.loader.reduce.ValueReducer;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NonUniqueItemsValueLoader<D> extends AbstractAggregateLoader<Map<ItemIdentity, D>> {
  /**
   * The strategy type is read from the spec, so one loader class serves every reduction type the
   * spec may request.
   */
  private final ReductionStrategy<Map<ItemIdentity, D>> myReductionStrategy;
  private final AttributeSpec<D> myDependency;
  /**
   * Only the size of this count map is used here, as the target size of the result.
   */
  private final AttributeSpec<Map<ItemIdentity, Integer>> myCountsDependency;
  private final ImmutableSet<AttributeSpec<?>> myDependencies;

  public NonUniqueItemsValueLoader(AttributeSpec<Map<ItemIdentity, D>> spec, AttributeSpec<D> dependentSpec) {
    super(spec);
    myDependency = dependentSpec;
    String type = ReductionStrategy.getStrategyType(spec);
    myReductionStrategy = ReductionStrategy.forStrategyType(type);
    myCountsDependency = DistinctAttributes.createNonUniqueItemsSpec(spec);
    myDependencies = ImmutableSet.of(myDependency, myCountsDependency);
  }

  @NotNull
  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return myDependencies;
  }

  @Nullable
  @Override
  public AttributeValue<Map<ItemIdentity, D>> loadValue(@NotNull List<AttributeValue<Map<ItemIdentity, D>>> childrenValues, @NotNull AggregateAttributeContext context) {
    // A child error is passed up unchanged, and no reduction is attempted.
    AttributeValue<Map<ItemIdentity, D>> error = firstChildError(childrenValues);
    if (error != null) return error;

    int controlSize = getControlSize(context);
    // A control size of zero means no non-unique items are expected, so every reduction yields
    // null; the assertion below then expects an undefined result.
    ValueReducer<Map<ItemIdentity, D>> valueReducer = controlSize == 0 ? new AlwaysNullValueReducer<>() : new NonUniqueItemsValueReducer<>(controlSize);
    // The row's own value is passed as a supplier, so its lookup runs only when the strategy or
    // reducer calls it.
    AttributeValue<Map<ItemIdentity, D>> r = myReductionStrategy.apply(() -> getSelfValue(context), childrenValues, valueReducer);
    // Example: a count map of size 3 requires a defined result with exactly 3 entries.
    assert controlSize == 0 && !r.isDefined() || controlSize > 0 && r.isDefined() && r.getValue().size() == controlSize : controlSize + " " + r.getValue();
    return r;
  }

  @NotNull
  private AttributeValue<Map<ItemIdentity, D>> getSelfValue(AggregateAttributeContext context) {
    ItemIdentity itemId = context.getRow().getItemId();
    // A unique item contributes nothing, so the row's own value is undefined; the context must be
    // a SystemAttributeLoaderContext or the cast fails.
    if (((SystemAttributeLoaderContext) context).isUniqueInForest(itemId)) {
      return AttributeValue.undefined();
    }
    // The dependency value stored for the item may be null.
    return AttributeValue.of(Collections.singletonMap(itemId, context.getDependencyValue(myDependency)));
  }

  private int getControlSize(AggregateAttributeContext context) {
    Map<ItemIdentity, Integer> counts = context.getDependencyValue(myCountsDependency);
    // A missing count map counts as zero non-unique items, which selects the null-returning
    // reducer.
    return counts == null ? 0 : counts.size();
  }

  /**
   * Merges item-to-value maps, treating any map that holds myControlSize entries as complete and
   * returning it without more work.
   */
  private static class NonUniqueItemsValueReducer<D> implements ValueReducer<Map<ItemIdentity, D>> {
    private final int myControlSize;

    private NonUniqueItemsValueReducer(int controlSize) {
      myControlSize = controlSize;
    }

    @Override
    public Map<ItemIdentity, D> reduce(@NotNull List<Map<ItemIdentity, D>> list) {
      return unmodifiable(reduceModifiable(list));
    }

    private Map<ItemIdentity, D> unmodifiable(Map<ItemIdentity, D> result) {
      // Only HashMaps built here are wrapped; a child's map returned as is gets no extra wrapper.
      return (result instanceof HashMap) ? Collections.unmodifiableMap(result) : result;
    }

    @Nullable
    private Map<ItemIdentity, D> reduceModifiable(@NotNull List<Map<ItemIdentity, D>> list) {
      if (list.isEmpty()) return null;

      // Starts from the largest non-null map to copy the fewest entries; e.g. sizes 1, 4 and 2
      // with control size 4 return the size-4 map unchanged.
      Map<ItemIdentity, D> bestMatch = list.stream().filter(Objects::nonNull).max(Comparator.comparing(Map::size)).orElse(null);
      if (bestMatch == null) return null;
      if (bestMatch.size() == myControlSize) return bestMatch;
      // The copy keeps the children's maps unchanged.
      Map<ItemIdentity, D> result = new HashMap<>(bestMatch);

      for (Map<ItemIdentity, D> map : list) {
        // bestMatch is skipped by identity, since its entries are already in result.
        if (map != null && map != bestMatch) {
          // On a duplicate key, the value from the later map in the list replaces the earlier one.
          result.putAll(map);

          // Stops as soon as the map is complete, leaving the remaining maps unread.
          if (result.size() == myControlSize) return result;
        }
      }

      return result;
    }

    @Nullable
    @Override
    public Map<ItemIdentity, D> merge(@NotNull Supplier<Map<ItemIdentity, D>> self,
      @NotNull Supplier<Map<ItemIdentity, D>> reduced)
    {
      Map<ItemIdentity, D> reducedValue = reduced.get();
      // With nothing reduced, the row's own value, possibly null, is the result.
      if (reducedValue == null) return self.get();
      if (reducedValue.size() == myControlSize) return reducedValue;

      Map<ItemIdentity, D> selfValue = self.get();
      if (selfValue == null) return reducedValue;
      if (selfValue.size() == myControlSize) return selfValue;

      // Self entries go in last, so for a key in both maps the row's own value wins.
      Map<ItemIdentity, D> newValue = new HashMap<>(reducedValue);
      newValue.putAll(selfValue);
      return Collections.unmodifiableMap(newValue);
    }

    @Nullable
    @Override
    public Map<ItemIdentity, D> merge(Supplier<Map<ItemIdentity, D>> self, List<Map<ItemIdentity, D>> list) {
      // Reduces the list first; a HashMap built by reduceModifiable is still mutable, so the self
      // entries can be added without another copy.
      Map<ItemIdentity, D> result = reduceModifiable(list);
      if (result == null) return self.get();
      if (result.size() == myControlSize) return unmodifiable(result);

      Map<ItemIdentity, D> selfValue = self.get();
      if (selfValue == null) return unmodifiable(result);
      if (selfValue.size() == myControlSize) return selfValue;

      // A result that is not a HashMap is one of the children's maps, so it is copied before
      // putAll.
      if (!(result instanceof HashMap)) {
        result = new HashMap<>(result);
      }

      result.putAll(selfValue);
      return unmodifiable(result);
    }
  }

  /**
   * Used when the control size is zero; every operation returns null whatever its input.
   */
  private static class AlwaysNullValueReducer<D> implements ValueReducer<D> {
    @Nullable
    @Override
    public D reduce(@NotNull List<D> list) {
      return null;
    }

    @Nullable
    public D convert(@NotNull Supplier<D> self) {
      return null;
    }

    @Nullable
    @Override
    public D merge(@NotNull Supplier<D> self, @NotNull Supplier<D> reduced) {
      return null;
    }

    @Nullable
    @Override
    public D merge(Supplier<D> self, List<D> list) {
      return null;
    }
  }
}
