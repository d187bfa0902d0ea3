/*
 * Stores loaded attribute values as a sparse table: one column per attribute spec, each mapping a
 * row id to its loaded value. Writers fill columns through putValue or getColumn, and readers look
 * up single cells or walk every column through one of the two consume methods.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.jetbrains.annotations.Nullable;

public class RowValueMatrix implements RowValues {
  /**
   * Cells not yet written are absent from their column rather than stored as null.
   */
  private final Map<AttributeSpec<?>, LongObjHppcOpenHashMap<LoadedValue<?>>> myColumns = new HashMap<>();

  @Override
  @Nullable
  public <T> LoadedValue<T> getLoadedValue(@Nullable Long key, @Nullable AttributeSpec<T> attribute) {
    // A null key, a null attribute, a missing column or a missing row each yield null.
    if (attribute != null && key != null) {
      var map = myColumns.get(attribute);
      if (map == null) return null;
      //noinspection unchecked
      return (LoadedValue<T>) map.get(key);
    }
    return null;
  }

  public void clear() {
    myColumns.clear();
  }

  public Set<AttributeSpec<?>> getAttributes() {
    return myColumns.keySet();
  }

  /**
   * Creates the column on first access, so even a read through this method adds an empty column
   * that getAttributes and the consumers will then see.
   */
  public <T> WritableLongObjMap<LoadedValue<T>> getColumn(AttributeSpec<T> spec) {
    //noinspection unchecked,rawtypes
    return (LongObjHppcOpenHashMap) myColumns.computeIfAbsent(spec, s -> new LongObjHppcOpenHashMap<>());
  }

  public <T> void putValue(AttributeSpec<T> spec, long row, LoadedValue<T> value) {
    WritableLongObjMap<LoadedValue<T>> column = getColumn(spec);
    column.put(row, value);
  }

  @SuppressWarnings("unchecked")
  public <T> void putValueCast(AttributeSpec<T> spec, long row, LoadedValue<?> value) {
    putValue(spec, row, (LoadedValue<T>) value);
  }

  /**
   * Empty columns do not count, so this is true both with no columns and with columns that hold no
   * rows.
   */
  public boolean isEmpty() {
    for (LongObjHppcOpenHashMap<LoadedValue<?>> column : myColumns.values()) {
      if (!column.isEmpty())
        return false;
    }

    return true;
  }

  public void consume(Consumer consumer) {
    for (var e : myColumns.entrySet()) {
      //noinspection unchecked,rawtypes
      consumer.values(e.getKey(), (LongObjMap) e.getValue());
    }
  }

  public static interface Consumer {
    <T> void values(AttributeSpec<T> spec, LongObjMap<LoadedValue<T>> values);
  }

  /**
   * The function may return null for an attribute to skip that column; otherwise it gets the
   * column's row ids and a lookup for each row.
   */
  public void consume(Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer) {
    myColumns.forEach((k, m) -> {
      BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>> attributeConsumer = consumer.apply(k);
      if (attributeConsumer != null)
        //noinspection unchecked
        attributeConsumer.accept(m.keySet(), (LongFunction<LoadedValue<?>>) m::get);
    });
  }
}
