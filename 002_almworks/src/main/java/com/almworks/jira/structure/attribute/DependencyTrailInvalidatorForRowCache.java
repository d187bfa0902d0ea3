package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.util.functions.ConsumerE;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the rows of forest attributes to invalidate because an attribute they depend on (a row attribute of the
 * same forest or an item attribute) invalidated values through its dependency trails; the forest cache
 * invalidates them by the attribute's invalidation strategy.
 */
class DependencyTrailInvalidatorForRowCache {
  private final FunctionE<AttributeKey<?>, CachedAttributeState.RowBased<?>, AttributeProcessException> myRowStates;
  private final FunctionE<AttributeKey<?>, CachedAttributeState.ItemBased<?>, AttributeProcessException> myItemStates;
  private final List<AttributeLoaderInfo<?>> myAttributes;
  private final AttributeKeyProvider myKeyProvider;

  DependencyTrailInvalidatorForRowCache(
    @NotNull FunctionE<AttributeKey<?>, CachedAttributeState.RowBased<?>, AttributeProcessException> rowStates,
    @NotNull FunctionE<AttributeKey<?>, CachedAttributeState.ItemBased<?>, AttributeProcessException> itemStates,
    @NotNull List<AttributeLoaderInfo<?>> forestAttributes, @NotNull AttributeKeyProvider keyProvider)
  {
    myRowStates = rowStates;
    myItemStates = itemStates;
    myAttributes = forestAttributes;
    myKeyProvider = keyProvider;
  }

  /**
   * @param itemMap the rows of the forest by item, for item attributes the forest attributes depend on
   * @param rowsInvalidator takes a state and the rows whose values its dependencies invalidated
   * @param allInvalidator takes a state all of whose values are to be invalidated
   */
  public void process(@NotNull Supplier<ItemToForestRowMap> itemMap,
    @NotNull RowsInvalidator rowsInvalidator,
    @NotNull ConsumerE<CachedAttributeState.RowBased<?>, AttributeProcessException> allInvalidator)
    throws AttributeProcessException
  {
    for (AttributeLoaderInfo<?> info : myAttributes) {
      // Item attributes are skipped: their invalidations are passed on by the item cache
      // invalidator.
      if (!info.hasCachedState() || info.isStoredInItemCache()) continue;
      CachedAttributeState.RowBased<?> state = myRowStates.apply(myKeyProvider.getAttributeKey(info));
      if (state == null) continue;
      // Rows are gathered over all dependencies so that each state is invalidated once.
      LongOpenHashSet rows = new LongOpenHashSet();
      // An array so the lambdas below can set it.
      boolean[] all = {false};
      for (AttributeLoaderInfo<?> dependency : info.getDependencies()) {
        if (!dependency.hasCachedState()) continue;
        if (dependency.isStoredInItemCache()) {
          CachedAttributeState.ItemBased<?> dependencyState = myItemStates.apply(myKeyProvider.getAttributeKey(dependency));
          if (dependencyState != null) {
            // The row map is asked for only when an item-based dependency has a state.
            state.invalidateByItemBasedDependencyTrailUpdate(dependencyState, itemMap.get(), rows::add, () -> all[0] = true);
          }
        } else {
          CachedAttributeState.RowBased<?> dependencyState = myRowStates.apply(myKeyProvider.getAttributeKey(dependency));
          if (dependencyState != null) {
            invalidateByRowDependency(state, dependencyState, rows, all);
          }
        }
        // Once every value is to be invalidated, further dependencies can add nothing.
        if (all[0]) break;
      }
      // Invalidating all wins over the rows gathered before the flag was set; with no rows and no
      // flag the state is left alone.
      if (all[0]) {
        allInvalidator.accept(state);
      } else if (!rows.isEmpty()) {
        rowsInvalidator.invalidate(state, rows);
      }
    }
  }

  /**
   * The cast lets the generic method take a state of wildcard type.
   */
  @SuppressWarnings("unchecked")
  private static void invalidateByRowDependency(CachedAttributeState.RowBased<?> state,
    CachedAttributeState.RowBased<?> dependencyState, LongOpenHashSet rows, boolean[] all)
  {
    ((CachedAttributeState<Long, Object>) state).invalidateByDependencyTrailUpdate(
      (CachedAttributeState<Long, ?>) dependencyState, rows::add, () -> all[0] = true);
  }

  /**
   * Unlike the standard functional interfaces, may throw the checked processing exception.
   */
  interface RowsInvalidator {
    void invalidate(CachedAttributeState.RowBased<?> state, LongIterable rows) throws AttributeProcessException;
  }
}
