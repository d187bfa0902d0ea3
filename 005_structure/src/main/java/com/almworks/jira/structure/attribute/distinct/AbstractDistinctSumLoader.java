package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractSingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.reduce.ReductionStrategy;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.LoaderFailureException;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader that sums values of some attribute, taking into account duplicates inside the subtree.
 * Subtree means set of items under consideration and includes starting row.
 * <p>
 * Duplicates means multiple occurrences of single item in current subtree. The non-distinct total counts the value
 * of such an item once per occurrence; this loader subtracts the extra occurrences so that every item is counted once.
 * In strict mode, one occurrence of the starting row's own item is not counted as a duplicate.
 *
 * @param <T> type of value of visible attribute
 * @param <E> type of summed attribute's value
 * @param <X> type of intermediate object with some info about non-distinct sum that simplifies removing
 * duplicates.
 */
public abstract class AbstractDistinctSumLoader<T, E, X> extends AbstractSingleRowAttributeLoader<T> {
  private static final Logger logger = LoggerFactory.getLogger(AbstractDistinctSumLoader.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final Set<AttributeSpec<?>> myDependencies;
  private final AttributeSpec<T> myNonDistinctSpec;
  private final AttributeSpec<E> mySummedAttribute;
  private final AttributeSpec<Map<ItemIdentity, Integer>> myNonUniqueItemsSpec;
  private final boolean myStrict;
  @Nullable
  private final AttributeSpec<Map<ItemIdentity, E>> myDependentValuesSpec;

  /**
   * @param spec attribute for that the loader will produce the value
   * @param dependentAttribute attribute that value will be summed
   * @param forceRowBasedValues if it is set to true, values of duplicated items are taken from a map attribute
   *                            dependency instead of being loaded through {@link SystemAttributeLoaderContext}
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public AbstractDistinctSumLoader(
    AttributeSpec<T> spec, AttributeSpec<E> dependentAttribute, boolean forceRowBasedValues)
  {
    // The plain-sum spec drops "distinct" and "rowBased". Without that, this attribute would
    // depend on itself.
    super(spec);

    // the same attribute without distinct summing
    myNonDistinctSpec = AttributeSpecBuilder
      .create(spec)
      .params()
      .remove("distinct")
      .remove("rowBased")
      .build();

    mySummedAttribute = dependentAttribute;
    // Strict mode is on only when the reduction strategy type is exactly "strict".
    myStrict = "strict".equals(ReductionStrategy.getStrategyType(spec));
    myNonUniqueItemsSpec = DistinctAttributes.createNonUniqueItemsSpec(spec);

    // In row-based mode, duplicate values come from a map dependency. Otherwise they are loaded by
    // item, and the context must implement SystemAttributeLoaderContext.
    if (forceRowBasedValues || spec.getParams().getBoolean(DistinctAttributes.ROW_BASED_DISTINCT_SUM)) {
      myDependentValuesSpec = DistinctAttributes.createNonUniqueValueMapSpec(spec, dependentAttribute);
      myDependencies = ImmutableSet.of(myNonDistinctSpec, myNonUniqueItemsSpec, myDependentValuesSpec);
    } else {
      myDependentValuesSpec = null;
      myDependencies = ImmutableSet.of(myNonDistinctSpec, myNonUniqueItemsSpec);
    }
  }

  @NotNull
  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return myDependencies;
  }

  @Nullable
  private Map<ItemIdentity, Integer> getChildrenCounts(AttributeLoaderContext context) {
    return context.getDependencyValue(myNonUniqueItemsSpec);
  }

  /**
   * Initialize utility holder with non-distinct sum of items in subtree
   * @return null if summed values are not comparable.
   * In this case the loadValue(...) returns undefined value
   */
  @Nullable
  protected abstract X initializeWithNonDistinctValue(@Nullable T value);

  /**
   * Changes value of specified utility holder and removes specified number of duplicates of argument
   */
  @NotNull
  protected abstract X removeDuplicates(@NotNull X before, @NotNull E argument, int extraInstancesCount);

  /**
   * Converts utility holder with calculated sum into the attribute value
   */
  @NotNull
  protected abstract AttributeValue<T> fulfill(@NotNull X value);

  @Override
  public AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
    try {
      // Errors and undefined totals are returned unchanged, because there is nothing to correct.
      AttributeValue<T> totalValue = context.getDependencyAttributeValue(myNonDistinctSpec);
      if (totalValue.isError() || !totalValue.isDefined()) {
        return totalValue;
      }

      X total = initializeWithNonDistinctValue(totalValue.getValue());
      if (total == null) {
        return AttributeValue.undefined();
      }

      // A null map means no item in the subtree is duplicated, so the plain total is already
      // distinct.
      Map<ItemIdentity, Integer> duplicateCounts = getChildrenCounts(context);
      if (duplicateCounts != null) {
        Function<ItemIdentity, E> duplicateValues = getDuplicateValues(context, duplicateCounts);

        if (duplicateValues != null) {
          ItemIdentity itemId = context.getRow().getItemId();
          for (Map.Entry<ItemIdentity, Integer> e : duplicateCounts.entrySet()) {
            Integer count = e.getValue();
            if (count != null) {
              E duplicatedValue = duplicateValues.apply(e.getKey());
              // Items with no value for the summed attribute are skipped and leave the total
              // unchanged.
              if (duplicatedValue != null) {
                // Example: an item with value 5 appears 3 times in the subtree, so 5 × 2 = 10 is
                // subtracted. In strict mode, if it is the starting row's item, only 5 × 1 is
                // subtracted.
                if (myStrict && itemId.equals(e.getKey())) {
                  count--;
                }
                // A count of 1 (or 0 after the strict decrement) means there are no extra
                // instances to remove.
                if (count > 1) {
                  total = removeDuplicates(total, duplicatedValue, count - 1);
                }
              }
            }
          }
        }
      }

      return fulfill(total);
    } catch (LoaderFailureException e) {
      // A failed item load turns into an error value instead of a thrown exception. The warning
      // key includes the spec.
      considerateLogger.warn("FBC:" + getAttributeSpec(), "-- item loader failed, there may be missing values", e);
      return AttributeValue.error();
    }
  }

  @Nullable
  private Function<ItemIdentity, E> getDuplicateValues(
    SingleRowAttributeContext context, Map<ItemIdentity, Integer> duplicateCounts) throws LoaderFailureException {

    if (myDependentValuesSpec == null) {
      // This cast fails unless the context implements SystemAttributeLoaderContext. Only the
      // duplicated items are loaded.
      return ((SystemAttributeLoaderContext) context).getItemValues(duplicateCounts.keySet(), mySummedAttribute);
    } else {
      Map<ItemIdentity, E> value = context.getDependencyValue(myDependentValuesSpec);
      // A null map skips the subtraction entirely. Items missing from the map give null and are
      // skipped by the caller.
      return value != null ? value::get : null;
    }
  }

}
