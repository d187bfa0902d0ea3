/*
 * Records, per row id, the filters and update checkers gathered for it, or a bare marker that it
 * has none. Rows with at least one list live in a map of FiltersAndCheckers, and marked rows live
 * in a long set. Both collections are created on first insert and set back to null when emptied.
 * putEmpty and append keep each row id in at most one of the two, and callers read them through
 * getEmpty and getMap, which return the live collections.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values held here can be of two types: either FiltersAndCheckers
 * (wrapping a non-empty list of filters and/or a list of checkers)
 * or just an "empty" marker.
 * To save space, FiltersAndCheckers wrappers are kept in a map, and the rest in a set.
 */
class FilterAndCheckerMap {
  @Nullable
  private LongOpenHashSet myEmpty;
  @Nullable
  private LongObjHppcOpenHashMap<FiltersAndCheckers> myMap;

  void putEmpty(long rowId) {
    removeFromMap(rowId); // it is better to put items that are ideally "empty" into myEmpty set
    addToEmpty(rowId);
  }

  void append(long rowId, @Nullable List<GeneratorItemChangeFilter> list1, @Nullable List<GeneratorUpdateChecker> list2) {
    // With nothing to add, the row is marked empty only if it has no wrapper yet, so an existing
    // wrapper is not downgraded to the marker.
    if (list1 == null && list2 == null) {
      if (getFromMap(rowId) == null) {
        addToEmpty(rowId);
      }
      return;
    }
    // The row now gets lists, so its empty marker is dropped to keep it in one collection only.
    removeFromEmpty(rowId);
    FiltersAndCheckers oldValue = getFromMap(rowId);
    if (oldValue == null) {
      putToMap(rowId, new FiltersAndCheckers(list1, list2));
    } else {
      // append grows the existing lists in place and returns a new wrapper only when a previously
      // null list gets filled, so the map entry is rewritten just in that case.
      FiltersAndCheckers newValue = oldValue.append(list1, list2);
      if (newValue != oldValue)
        putToMap(rowId, newValue);
    }
  }

  private void putToMap(long rowId, @NotNull FiltersAndCheckers value) {
    if (myMap == null) {
      myMap = new LongObjHppcOpenHashMap<>();
    }
    myMap.put(rowId, value);
  }

  @Nullable
  private FiltersAndCheckers getFromMap(long rowId) {
    return myMap == null ? null : myMap.get(rowId);
  }

  private void removeFromMap(long rowId) {
    if (myMap != null) {
      myMap.remove(rowId);
      // Releasing the map when its last entry goes saves space; getMap then serves
      // LongObjMap.EMPTY instead.
      if (myMap.isEmpty())
        myMap = null;
    }
  }

  private void addToEmpty(long rowId) {
    if (myEmpty == null) {
      myEmpty = new LongOpenHashSet();
    }
    myEmpty.add(rowId);
  }

  private void removeFromEmpty(long rowId) {
    if (myEmpty != null) {
      myEmpty.remove(rowId);
      if (myEmpty.isEmpty())
        myEmpty = null;
    }
  }

  /** change inside results is not allowed */
  @NotNull
  public LongSet getEmpty() {
    return myEmpty == null ? LongSet.EMPTY : myEmpty;
  }

  /** change inside results is not allowed */
  @NotNull
  public LongObjMap<FiltersAndCheckers> getMap() {
    return myMap == null ? LongObjMap.EMPTY : myMap;
  }

  /**
   * Pair of lists where at least one is non-null and each non-null list is non-empty, as the
   * constructor asserts.
   */
  static class FiltersAndCheckers {
    final List<GeneratorItemChangeFilter> filters;
    final List<GeneratorUpdateChecker> checkers;

    FiltersAndCheckers(List<GeneratorItemChangeFilter> filters, List<GeneratorUpdateChecker> checkers) {
      assert filters != null || checkers != null;
      assert filters == null || !filters.isEmpty();
      assert checkers == null || !checkers.isEmpty();
      // A list that is already an ArrayList is kept by reference, so later appends also change the
      // caller's list. Any other list is copied into an ArrayList so later addAll calls can grow
      // it.
      this.filters = filters == null || filters instanceof ArrayList ? filters : new ArrayList<>(filters);
      this.checkers = checkers == null || checkers instanceof ArrayList ? checkers : new ArrayList<>(checkers);
    }

    FiltersAndCheckers append(List<GeneratorItemChangeFilter> list1, List<GeneratorUpdateChecker> list2) {
      List<GeneratorItemChangeFilter> append1 = null;
      List<GeneratorUpdateChecker> append2 = null;
      // Empty incoming lists are ignored. For example, filters [f1] with list1 [f2] and list2 null
      // becomes filters [f1, f2] in the same wrapper, and this is returned.
      if (list1 != null && !list1.isEmpty()) {
        if (this.filters != null)
          this.filters.addAll(list1);
        else
          append1 = list1;
      }
      if (list2 != null && !list2.isEmpty()) {
        if (this.checkers != null)
          this.checkers.addAll(list2);
        else
          append2 = list2;
      }
      if (append1 != null || append2 != null)
        return new FiltersAndCheckers(append1 != null ? append1 : filters, append2 != null ? append2 : checkers);
      else
        return this;
    }
  }
}
