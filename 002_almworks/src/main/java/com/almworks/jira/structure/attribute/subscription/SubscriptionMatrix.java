/*
 * Holds current attribute values for a window of rows and attributes, and serves versioned updates
 * of them. setWindow picks which attributes and rows are kept and drops cells outside them.
 * putValues stores cells whose value or outdated flag changed, adds a history entry with those
 * rows and bumps the sequence. getUpdate compares a client's DataVersion with the signature and
 * sequence. It answers with only the changed cells, or with everything when the history cannot
 * cover the gap. myLock guards all state except the inaccessible row set, which sits in an atomic
 * reference and is applied on the next putValues.
 */
package com.almworks.jira.structure.attribute.subscription;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.RowValueMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class SubscriptionMatrix {
  private static final LoadedValue<?> INACCESSIBLE_VALUE = LoadedValue.of(AttributeValue.inaccessible());
  private final Object myLock = new Object();
  /**
   * At least 10 entries, default 1000. Clients that are further behind than this receive a full
   * update.
   */
  private final int myMaxHistory = Math.max(10, DarkFeatures.getInteger("structure.attribute.subscription.maxHistory", 1000));
  /**
   * Maps each attribute to a map from row to cell. Only attributes in the current window have an
   * entry.
   */
  private final Map<AttributeSpec<?>, LongObjHppcOpenHashMap<SubscriptionMatrixCell<?>>> myData = new HashMap<>();
  /**
   * Newest first: index 0 is the change that produced the current sequence, so the first n entries
   * cover the last n sequence steps.
   */
  private final LinkedList<UpdatedCell> myUpdates = new LinkedList<>();
  private final LongOpenHashSet myWindowRows = new LongOpenHashSet(100);
  private final AtomicReference<LongSet> myInaccessibleRows = new AtomicReference<>(LongSet.EMPTY);
  /**
   * A DataVersion with a different signature is treated as unknown and answered with a full
   * update.
   */
  private final int mySignature = StructureUtil.createRuntimeSignature();
  /**
   * Volatile so getVersion can read it without taking the lock; it is written only under myLock.
   */
  private volatile int mySequence = 0;

  /**
   * The sequence is not reset. A client at version 5 after a clear at sequence 8 gets size 3,
   * which exceeds the empty history, so it receives a full update.
   */
  public void clear() {
    synchronized (myLock) {
      myData.clear();
      myUpdates.clear();
      myWindowRows.clear();
    }
  }

  public DataVersion getVersion() {
    return new DataVersion(mySignature, mySequence);
  }

  public void setWindow(@NotNull List<AttributeSpec<?>> attributes, @NotNull LongList rows) {
    synchronized (myLock) {
      myWindowRows.clear();
      myWindowRows.addAll(rows);
      // A new window drops every inaccessible row mark.
      myInaccessibleRows.set(LongSet.EMPTY);

      final Set<AttributeSpec<?>> attributeSet = new HashSet<>(attributes);
      final Iterator<Map.Entry<AttributeSpec<?>, LongObjHppcOpenHashMap<SubscriptionMatrixCell<?>>>> it =
        myData.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<AttributeSpec<?>, LongObjHppcOpenHashMap<SubscriptionMatrixCell<?>>> e = it.next();
        final AttributeSpec<?> attribute = e.getKey();
        // remove both tests membership and leaves only new attributes in the set for the step that
        // adds them.
        if (!attributeSet.remove(attribute)) {
          // key does not exist in new window
          it.remove();
          continue;
        }
        // Cells for rows outside the new window are dropped by copying only the window rows.
        e.setValue(reduceRowMapSize(e.getValue(), rows));
      }
      // add missing keys
      attributeSet.forEach(spec -> {
        // New attributes start with empty row maps; their values arrive through putValues.
        LongObjHppcOpenHashMap map = myData.put(spec, new LongObjHppcOpenHashMap<>(rows.size()));
      });
    }
  }

  private LongObjHppcOpenHashMap<SubscriptionMatrixCell<?>> reduceRowMapSize(
    LongObjHppcOpenHashMap<SubscriptionMatrixCell<?>> map, LongList windowRows)
  {
    LongObjHppcOpenHashMap<SubscriptionMatrixCell<?>> newMap = new LongObjHppcOpenHashMap<>(windowRows.size());
    for (LongIterator ii : windowRows) {
      long row = ii.value();
      SubscriptionMatrixCell<?> cell = map.get(row);
      if (cell != null) {
        newMap.put(row, cell);
      }
    }
    return newMap;
  }

  public AttributeSubscriptionUpdate getUpdate(@NotNull DataVersion fromVersion) {
    List<UpdatedCell> updates = Collections.emptyList();
    synchronized (myLock) {
      boolean fullUpdate = fromVersion.getSignature() != this.mySignature;
      final DataVersion dataVersion = new DataVersion(mySignature, mySequence);
      if (!fullUpdate) {
        // For example, with sequence 12 and client version 9 the size is 3, and the three newest
        // history entries are sent. Size 0 returns an empty incremental update. A negative size,
        // or one longer than the history, forces a full update.
        int size = mySequence - fromVersion.getVersion();
        if (size == 0) {
          return new AttributeSubscriptionUpdate(dataVersion, false, RowValues.EMPTY);
        }
        if (size < 0 || size > myUpdates.size()) {
          fullUpdate = true;
        } else {
          updates = new ArrayList<>(myUpdates.subList(0, size));
        }
      }
      if (fullUpdate) {
        return getFullUpdate(dataVersion);
      } else {
        return getIncrementalUpdate(updates, dataVersion);
      }
    }
  }

  private AttributeSubscriptionUpdate getIncrementalUpdate(List<UpdatedCell> updates, DataVersion dataVersion) {
    // The caller must hold myLock.
    assert Thread.holdsLock(myLock);
    RowValueMatrix r = new RowValueMatrix();
    for (UpdatedCell update : updates) {
      final AttributeSpec<?> attribute = update.getAttributeSpec();
      final LongObjMap<SubscriptionMatrixCell<?>> values = myData.get(attribute);
      // The attribute may have left the window since this history entry was recorded.
      if (values == null) continue;
      for (LongIterator ii : update.getRows()) {
        final long row = ii.value();
        // Rows that are no longer in the window are skipped, even though they are still in the
        // history entry.
        if (myWindowRows.contains(row)) {
          LoadedValue<?> value = values.get(row);
          if (value != null) {
            r.putValueCast(attribute, row, value);
          } else {
            assert false : attribute + " " + row;
          }
        }
      }
    }
    return new AttributeSubscriptionUpdate(dataVersion, false, r);
  }

  private AttributeSubscriptionUpdate getFullUpdate(DataVersion dataVersion) {
    assert Thread.holdsLock(myLock);
    RowValueMatrix r = new RowValueMatrix();
    for (Map.Entry<AttributeSpec<?>, LongObjHppcOpenHashMap<SubscriptionMatrixCell<?>>> e : myData.entrySet()) {
      final AttributeSpec<?> attribute = e.getKey();
      final LongObjMap<SubscriptionMatrixCell<?>> values = e.getValue();
      // A full update sends every stored cell within the window, for every attribute in the
      // window.
      for (LongObjIterator<SubscriptionMatrixCell<?>> ii : values) {
        long row = ii.left();
        if (myWindowRows.contains(row)) {
          r.putValueCast(attribute, row, ii.right());
        }
      }
    }
    return new AttributeSubscriptionUpdate(dataVersion, true, r);
  }

  public <T> void putValues(AttributeSpec<T> attribute, ValueColumn<Long, T> values) {
    synchronized (myLock) {
      LongObjHppcOpenHashMap<SubscriptionMatrixCell<?>> map = myData.get(attribute);
      // Values for attributes outside the window are ignored.
      if (map == null) return;
      LongArray updatedRows = new LongArray();
      // rows marked inaccessible get the inaccessible value instead of the loaded one
      LongSet inaccessibleRows = myInaccessibleRows.get();
      // Loops over window rows, not over the column, so values for other rows are never stored.
      for (LongIterator ii : myWindowRows) {
        final long row = ii.value();
        LoadedValue<T> sv;
        if (inaccessibleRows.contains(row)) {
          sv = (LoadedValue<T>) INACCESSIBLE_VALUE;
        } else {
          sv = values.getValue(row);
        }
        if (sv != null) {
          final AttributeValue<T> value = sv.getValue();
          // An absent value leaves the existing cell untouched and is not recorded as a change.
          if (value.isAbsent()) continue;
          final boolean outdated = sv.isOutdated();
          final SubscriptionMatrixCell<?> cell = map.get(row);
          // A new cell is stored only when the value or the outdated flag differs, so unchanged
          // rows add no history.
          if (cell == null || !value.equals(cell.getValue()) || outdated != cell.isOutdated()) {
            map.put(row, new SubscriptionMatrixCell<>(value, outdated));
            updatedRows.add(row);
          }
        }
      }

      if (!updatedRows.isEmpty()) {
        // When the sequence overflows to negative, history is cleared and counting restarts at 1.
        // A client at the old maximum then gets a negative size and a full update.
        mySequence++;
        if (mySequence < 0) {
          myUpdates.clear();
          mySequence = 1;
        }
        myUpdates.add(0, new UpdatedCell(attribute, updatedRows));
        // Trims the oldest entries, which sit at the tail, down to myMaxHistory.
        if (myUpdates.size() > myMaxHistory) {
          myUpdates.subList(myMaxHistory, myUpdates.size()).clear();
        }
      }
    }
  }

  public void putInaccessibleRows(LongSet rows) {
    // Copied into a new set. This does not take myLock or bump the sequence, so it takes effect
    // only on the next putValues.
    myInaccessibleRows.set(LongOpenHashSet.createFrom(rows));
  }

  @NotNull
  public LongSet getInaccessibleRows() {
    return myInaccessibleRows.get();
  }

  /**
   * A history entry listing the rows of one attribute whose cells changed in a single putValues
   * call.
   */
  private static class UpdatedCell {
    private final AttributeSpec<?> myAttributeSpec;
    private final LongList myRows;

    private UpdatedCell(AttributeSpec<?> attributeSpec, LongList rows) {
      myAttributeSpec = attributeSpec;
      myRows = rows;
    }

    public AttributeSpec<?> getAttributeSpec() {
      return myAttributeSpec;
    }

    public LongList getRows() {
      return myRows;
    }
  }
}
