/*
 * Returns Gantt attributes for the rows still present after an update, reusing cached attributes
 * where possible. The removed rows are subtracted first. For a partial update with a cache, only
 * the changed items are loaded fresh. Rows that are unchanged are copied from the cache, and any
 * row missing from the cache is logged and loaded in one extra delegate call. A full update, or no
 * cache, loads every remaining row through the delegate.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.RowsInfo;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GanttCachedAttributeProvider {
  private static final Logger logger = LoggerFactory.getLogger(GanttCachedAttributeProvider.class);

  @Nullable
  private final Map<Long, GanttAttributes> myCache;
  private final BarAttributeProvider myDelegate;

  public GanttCachedAttributeProvider(@Nullable Map<Long, GanttAttributes> cache, BarAttributeProvider delegate) {
    myCache = cache;
    myDelegate = delegate;
  }

  @NotNull
  public Map<Long, GanttAttributes> getAttributes(@NotNull RowsInfo rowsInfo) {
    LongSet allRowIds = rowsInfo.getAllRowIds();
    allRowIds = GanttUtils.difference(allRowIds, rowsInfo.getRemovedRowIds());
    final Map<Long, GanttAttributes> result;
    // Example: rows {1,2,3} with changed items {2} and a cache holding only row 1. The delegate
    // loads {2}, row 1 comes from the cache, and row 3 is a miss that is loaded with {3}.
    if (myCache != null && !rowsInfo.isFull()) {
      LongSet changedItems = rowsInfo.getChangedItems();
      // The map returned by the delegate becomes the result and has cached entries added to it, so
      // the delegate must return a mutable map.
      result = myDelegate.getAttributes(changedItems);

      WritableLongSet missed = new LongOpenHashSet();
      for (LongIterator iterator = allRowIds.iterator(); iterator.hasNext(); ) {
        long rowId = iterator.next().value();

        GanttAttributes bar = myCache.get(rowId);
        // Changed rows are skipped here because their fresh values are already in the result.
        if (!changedItems.contains(rowId)) {
          if (bar != null) {
            result.put(rowId, bar);
          } else {
            logger.warn("Missed attribute cache for row " + rowId + "\nRows-info: " + rowsInfo);
            missed.add(rowId);
          }
        }
      }

      // Misses are collected into one set so that they cost a single delegate call rather than one
      // call per row.
      if (!missed.isEmpty()) {
        result.putAll(myDelegate.getAttributes(missed));
      }
    } else {
      result = myDelegate.getAttributes(allRowIds);
    }
    return result;
  }
}
