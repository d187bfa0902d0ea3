/*
 * Stores attribute values per row, with one column per attribute spec created on first write, and
 * answers lookups, completeness checks and bulk copies into another matrix. Readers go through
 * getValue, which turns away row 0 and specs with no column before asking the column. fill and
 * fillRow copy found values into a result matrix supplied by the caller, and fillRow also reports
 * which attributes had no value. The backing HashMap has no locking, so concurrent use needs
 * coordination from outside.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.RowValues;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Contains a set of "row value column"s
 */
class RowValueMatrix implements RowValues {
  // columns are never null
  private final Map<AttributeSpec<?>, RowValueColumn<?>> myColumns = new HashMap<>();

  public RowValueMatrix() {
  }

  @Override
  public <T> T get(Long row, AttributeSpec<T> attribute) {
    // A null row or spec yields null rather than an exception, so callers of this view see the
    // same result as for a missing value.
    if (row == null || attribute == null)
      return null;
    AttributeValue<T> v = getValue(row, attribute);
    // Unwraps the stored holder, so a row with no entry and a spec with no column both give null.
    return v == null ? null : v.getValue();
  }

  public <T> AttributeValue<T> getValue(long row, AttributeSpec<T> spec) {
    // row 0 never has values
    if (row == 0L)
      return null;
    RowValueColumn<?> column = myColumns.get(spec);
    if (column == null)
      return null;
    // cast checks that the column was registered under an equal spec before the unchecked generic
    // cast.
    return RowValueMatrix.cast(column, spec).getValue(row);
  }

  public void removeAttribute(AttributeSpec<?> attribute) {
    myColumns.remove(attribute);
  }

  public boolean hasAttribute(AttributeSpec<?> attribute) {
    return myColumns.containsKey(attribute);
  }

  public void clear() {
    myColumns.clear();
  }

  public <T> void putValue(long row, AttributeSpec<T> spec, AttributeValue<T> value) {
    RowValueColumn<?> column = myColumns.get(spec);
    // Columns appear lazily, so hasAttribute becomes true on the first putValue for a spec.
    if (column == null) {
      column = new RowValueColumn<>(spec);
      myColumns.put(spec, column);
    }
    cast(column, spec).putValue(row, value);
  }

  public boolean hasAllValues(long rowId, Collection<AttributeSpec<?>> attributes) {
    // An empty attribute collection returns true, and a spec with no column counts as a missing
    // value.
    for (AttributeSpec<?> spec : attributes) {
      RowValueColumn<?> column = myColumns.get(spec);
      if (column == null || !column.hasRow(rowId))
        return false;
    }
    return true;
  }

  public boolean hasAllColumnValues(LongList rowIds, AttributeLoaderInfo<?> attribute) {
    RowValueColumn<?> column = myColumns.get(attribute.getSpec());
    // Without a column the answer is false even for an empty rowIds list; with a column, an empty
    // list gives true.
    if (column == null)
      return false;
    for (LongIterator rowId : rowIds) {
      if (!column.hasRow(rowId.value()))
        return false;
    }
    return true;
  }

  public int removeValues(AttributeSpec<?> spec, LongIterable rows) {
    RowValueColumn<?> column = myColumns.get(spec);
    if (column != null) {
      // Returns how many values the column reports removed; a spec without a column removes
      // nothing and gives 0.
      return column.removeValues(rows);
    }
    return 0;
  }

  private static <T> RowValueColumn<T> cast(RowValueColumn<?> column, AttributeSpec<T> spec) {
    // Guards the unchecked cast. With assertions enabled the assert fails first with an
    // AssertionError; otherwise an IllegalStateException is thrown. A null column passes through
    // as null.
    if (column != null && !spec.equals(column.getAttributeSpec())) {
      assert false : column + " " + spec;
      throw new IllegalStateException("inconsistent column and spec type: " + column + " " + spec);
    }
    return (RowValueColumn<T>) column;
  }

  public int fill(LongList rows, Collection<AttributeSpec<?>> attributes, RowValueMatrix result) {
    // Specs without a column add nothing, so the returned count is the number of values copied,
    // which callers compare with rows × attributes to decide completeness.
    if (rows.isEmpty() || attributes.isEmpty())
      return 0;
    int count = 0;
    for (AttributeSpec<?> attribute : attributes) {
      RowValueColumn<?> column = myColumns.get(attribute);
      if (column != null) {
        count += column.fill(rows, result);
      }
    }
    return count;
  }

  @NotNull
  public List<AttributeLoaderInfo<?>> fillRow(long rowId, Collection<AttributeLoaderInfo<?>> attributes, LongSet wantedRows, RowValueMatrix result) {
    // Allocated only on the first missing attribute, so when every attribute is found the shared
    // immutable empty list is returned.
    List<AttributeLoaderInfo<?>> r = null;
    for (AttributeLoaderInfo<?> info : attributes) {
      AttributeValue<?> value = getValue(rowId, info.getSpec());
      if (value == null) {
        if (r == null) r = new ArrayList<>();
        r.add(info);
      } else {
        // A found value counts as present even when it is not copied; it goes into result only if
        // the loader is requested and the row is in wantedRows.
        if (info.isRequested() && wantedRows.contains(rowId)) {
          result.putValueCast(rowId, info.getSpec(), value);
        }
      }
    }
    return r == null ? Collections.<AttributeLoaderInfo<?>>emptyList() : r;
  }

  public <T> void putValueCast(long rowId, AttributeSpec<T> spec, AttributeValue<?> value) {
    // value.cast(spec) retypes the wildcard value to the spec's type before the typed putValue.
    putValue(rowId, spec, value.cast(spec));
  }

  public boolean isEmpty() {
    // A matrix whose columns exist but hold no rows counts as empty here, yet hasNoAttributes
    // still reports false for it.
    for (RowValueColumn<?> column : myColumns.values()) {
      if (!column.isEmpty())
        return false;
    }
    return true;
  }

  public boolean hasNoAttributes() {
    return myColumns.isEmpty();
  }
}
