package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.MissingRowException;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of one attribute for the issue rows of a forest, read by issue (e.g. from the issue index): a row's
 * value is its issue's; rows of other items, and issues without a value, have none.
 */
class SingleAttributeRowValues<T> implements RowValues {
  private final AttributeSpec<T> mySpec;
  private final ItemForest myForest;
  /**
   * Keyed by issue ID, not row ID, so all rows of one issue share its value.
   */
  private final LongObjMap<T> myIssueValues;

  SingleAttributeRowValues(@NotNull AttributeSpec<T> spec, @NotNull ItemForest forest, @NotNull LongObjMap<T> issueValues) {
    mySpec = spec;
    myForest = forest;
    myIssueValues = issueValues;
  }

  @Nullable
  private T valueOfRow(long rowId) {
    ItemIdentity itemId;
    try {
      itemId = myForest.getRow(rowId).getItemId();
    } catch (MissingRowException e) {
      return null;
    }
    return CoreIdentities.isIssue(itemId) ? myIssueValues.get(itemId.getLongId()) : null;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  @Override
  public <V> LoadedValue<V> getLoadedValue(@Nullable Long key, @Nullable AttributeSpec<V> attribute) {
    // Only this one attribute is served. A null key or any other attribute gives null.
    if (key == null || !Objects.equals(mySpec, attribute)) return null;
    T value = valueOfRow(key);
    // The cast holds because attribute equals mySpec here, so V is T.
    return value == null ? null : (LoadedValue<V>) LoadedValue.of(AttributeValue.of(value));
  }

  @Override
  public void consume(Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer) {
    BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>> rowsConsumer = consumer.apply(mySpec);
    // The consumer does not want this attribute.
    if (rowsConsumer == null) return;
    LongArray rows = new LongArray();
    // Rows are taken in forest order. Rows without a value are left out, so the consumer gets only
    // rows that have one.
    for (int i = 0; i < myForest.getForest().size(); i++) {
      long rowId = myForest.getForest().getRow(i);
      if (valueOfRow(rowId) != null) rows.add(rowId);
    }
    rowsConsumer.accept(rows, rowId -> getLoadedValue(rowId, mySpec));
  }
}
