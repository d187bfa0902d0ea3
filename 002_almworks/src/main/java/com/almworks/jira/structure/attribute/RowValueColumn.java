/*
 * Holds one attribute's values keyed by row id in an HPPC map. Callers put values one row at a
 * time, and remove or copy values for a batch of rows. fill and removeValues return how many rows
 * actually had a value.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeValue;

class RowValueColumn<T> {
  private final AttributeSpec<T> myAttribute;
  private final LongObjHppcOpenHashMap<AttributeValue<T>> myValues = new LongObjHppcOpenHashMap<AttributeValue<T>>();

  public RowValueColumn(AttributeSpec<T> attribute) {
    myAttribute = attribute;
  }

  public AttributeSpec<T> getAttributeSpec() {
    return myAttribute;
  }

  /**
   * Row 0 is treated as absent by getValue and hasRow.
   */
  public AttributeValue<T> getValue(long row) {
    if (row == 0L)
      return null;
    return myValues.get(row);
  }

  public boolean hasRow(long row) {
    return row != 0L && myValues.containsKey(row);
  }

  public void clear() {
    myValues.clear();
  }

  public void putValue(long row, AttributeValue<T> value) {
    assert value != null : this;
    myValues.put(row, value);
  }

  public int removeValues(LongIterable rows) {
    int count = 0;
    for (LongIterator i : rows) {
      AttributeValue<T> value = myValues.remove(i.value());
      if (value != null)
        count++;
    }
    return count;
  }

  /**
   * Copies present values into result under this column's attribute and skips rows with no value;
   * with rows 1,2,3 and values only for 1 and 3, result gains two entries and 2 is returned.
   */
  public int fill(LongIterable rows, RowValueMatrix result) {
    int count = 0;
    for (LongIterator ii : rows) {
      AttributeValue<T> value = myValues.get(ii.value());
      if (value != null) {
        result.putValue(ii.value(), myAttribute, value);
        count++;
      }
    }
    return count;
  }

  public boolean isEmpty() {
    return myValues.isEmpty();
  }
}
