/*
 * Turns a non-distinct total into a distinct one. It reads four dependencies from the context,
 * each declared in the dependency set: the non-distinct total, the dependent attribute, per-item
 * occurrence counts, and per-item values. Subclasses choose the working type X. loadValue calls
 * initializeWithNonDistinctValue once, then removeDuplicates for each item counted more than once,
 * then finalize once on the result.
 */
package com.almworks.jira.structure.api2g.attribute.loader.distinct;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api2g.attribute.loader.AbstractAttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes a distinct sum, starting from the non-distinct sum.
 *
 * We find all duplicates of "non-unique" items (as listed in the "children counts" attribute). "duplicate" means that
 * this item will be evaluated more than once as part of the total sum. For each such item, we need to find how many
 * times it was duplicated and remove the extra instances from the total.
 */
public abstract class AbstractDistinctSumLoader<T, E, X> extends AbstractAttributeLoader<T> implements AttributeLoader.ForestIndependent<T> {
  private final ImmutableSet<AttributeSpec<?>> myDependencies;
  /**
   * This holds the per-item values of the dependent attribute for the items that may repeat under
   * this row.
   */
  private final AttributeSpec<Map<ItemIdentity, E>> myDependentValuesSpec;
  private final AttributeSpec<T> myNonDistinctSpec;

  public AbstractDistinctSumLoader(AttributeSpec<T> spec, AttributeSpec<T> nonDistinctSpec,
    AttributeSpec<E> dependentAttribute)
  {
    super(spec);
    // It shares the id of NON_UNIQUE_ITEMS_SPEC but has a different value format and carries the
    // dependent attribute as a parameter, so the two are distinct specs.
    myDependentValuesSpec = AttributeSpecBuilder.create("-non-unique-items", DistinctAttributes.<E>nonUniqueValuesValueFormat())
      .params().setAttribute(dependentAttribute).build();
    myNonDistinctSpec = nonDistinctSpec;
    // The set lists every attribute read in loadValue so that each one is available from the
    // context before this loader runs.
    myDependencies = ImmutableSet.<AttributeSpec<?>>of(myNonDistinctSpec, dependentAttribute, DistinctAttributes.NON_UNIQUE_ITEMS_SPEC, myDependentValuesSpec);
  }

  @Override
  public final boolean isEveryItemTypeSupported() {
    return true;
  }

  @Override
  public final boolean isItemTypeSupported(String itemType) {
    return true;
  }

  @Override
  public AttributeCachingStrategy getCachingStrategy() {
    return AttributeCachingStrategy.SHOULD;
  }

  @Override
  @NotNull
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return myDependencies;
  }

  protected Map<ItemIdentity, E> getChildrenValues(AttributeLoader.Context context) {
    return context.getAttributeValue(myDependentValuesSpec).getValue();
  }

  protected Map<ItemIdentity, Integer> getChildrenCounts(AttributeLoader.Context context) {
    return context.getAttributeValue(DistinctAttributes.NON_UNIQUE_ITEMS_SPEC).getValue();
  }

  @Nullable
  // returning null makes the final result undefined
  protected abstract X initializeWithNonDistinctValue(T nonDistinctValue);

  @NotNull
  protected abstract X removeDuplicates(@NotNull X total, @NotNull E duplicatedValue, int extraInstances);

  protected abstract AttributeValue<T> finalize(X total);

  @Override
  public AttributeValue<T> loadValue(StructureRow row, AttributeLoader.Context context) {
    // A null from the subclass stops the computation right away and gives an undefined result.
    X total = initializeWithNonDistinctValue(context.getValue(myNonDistinctSpec));
    if (total == null)
      return AttributeValue.undefined();
    final Map<ItemIdentity, Integer> maybeDuplicatedCounts = getChildrenCounts(context);
    final Map<ItemIdentity, E> maybeDuplicatedValues = getChildrenValues(context);
    // If either map is missing, the non-distinct total is finalized unchanged.
    if (maybeDuplicatedCounts == null || maybeDuplicatedValues == null) {
      return finalize(total);
    }

    for (Map.Entry<ItemIdentity, Integer> itemCountEntry : maybeDuplicatedCounts.entrySet()) {
      final Integer count = itemCountEntry.getValue();
      final E duplicatedValue = maybeDuplicatedValues.get(itemCountEntry.getKey());
      // An item counted once, or one with no recorded value, needs no correction.
      if (count != null && duplicatedValue != null && count > 1) {
        // For a non-distinct total of 10 where item A has value 3 and count 3, this removes 2
        // extra instances and leaves 4.
        total = removeDuplicates(total, duplicatedValue, count-1);
      }
    }
    return finalize(total);
  }
}
