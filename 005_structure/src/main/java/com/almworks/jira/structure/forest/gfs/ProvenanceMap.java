/*
 * Stores a generation list for each row without repeating equal lists. Every distinct list is kept
 * once under an int index, and each row maps to that index through an IntBackedLongLongMap. Writes
 * go through put, which finds or assigns the index for a list, and touch, which appends a
 * generation to a row's list. Because indices are local to each instance, update copies another
 * map's rows in by list value.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongIterator;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import org.jetbrains.annotations.NotNull;

class ProvenanceMap {
  private static final LongArray ZERO = LongArray.create(0);
  private final BiMap<Integer, LongArray> myProvenanceByIndex = HashBiMap.create();
  // keys : distinct values from myProvenanceByIndex
  private final BiMap<LongArray, Integer> myIndexByProvenance = myProvenanceByIndex.inverse();
  /**
   * important optimization:<br/>
   * provenance for row as 'local' provenance index
   */
  private final IntBackedLongLongMap myProvenances;
  /**
   * 0 is reserved: a missing index is read as 0
   * todo use locks?
   * !!!
   * todo fix: .clear() does not reset this counter!..
   */
  private int myNextIndex = 1;

  public ProvenanceMap() {
    myProvenances = new IntBackedLongLongMap();
  }

  public ProvenanceMap(ProvenanceMap copyFrom) {
    // The inverse view myIndexByProvenance follows this map, so filling myProvenanceByIndex fills
    // both directions.
    myProvenanceByIndex.putAll(copyFrom.myProvenanceByIndex);
    myNextIndex = copyFrom.myNextIndex;
    myProvenances = new IntBackedLongLongMap(copyFrom.myProvenances);
  }

  /**
   * @return immutable set of generations which touched specified row
   */
  @NotNull
  public LongList getProvenance(long rowId) {
    // A row with no entry reads as -1, so a missing row gives the empty list ZERO here, whereas
    // accessProvenance throws MissingRowException.
    int index = getIndex(rowId);
    if (index >= 0)
      return myProvenanceByIndex.get(index);
    else
      return ZERO;
  }

  /**
   * DON'T modify returned object!
   */
  @NotNull
  public LongArray accessProvenance(long rowId) throws MissingRowException {
    int index = getIndex(rowId);
    if (index >= 0)
      return myProvenanceByIndex.get(index);
    else
      throw new MissingRowException(rowId);
  }

  private int getIndex(long rowId) {
    // toIntExact throws ArithmeticException if the stored value is outside int range; the values
    // written by put are int indices.
    return Math.toIntExact(myProvenances.getOrDefault(rowId, -1));
  }

  public void put(long rowId, LongArray pv) {
    myProvenances.put(rowId, getOrCreateIndex(pv));
  }

  private int getOrCreateIndex(LongArray pv) {
    // The list is looked up through the inverse BiMap, and no match reads as 0, which triggers a
    // new index. For example, on a fresh map the first list gets index 1 and myNextIndex becomes
    // 2; putting an equal list for another row reuses index 1.
    int index = TypeUtils.nni(myIndexByProvenance.get(pv));
    if (index == 0) {
      index = myNextIndex++;
      // A copy is stored so that later changes to the caller's array do not alter the shared
      // entry.
      myProvenanceByIndex.put(index, LongArray.copy(pv));
    }
    return index;
  }

  public void touch(long rowId, long genId) {
    LongArray oldPv = accessProvenance(rowId);
    // A new array is built instead of appending to the old one, because other rows may share the
    // old list through the same index. For example, a row with [3, 7] touched by 9 ends up with
    // [3, 7, 9] under a new or reused index.
    LongArray newPv = new LongArray(oldPv.size() + 1);
    newPv.addAll(oldPv);
    newPv.addAll(genId);
    put(rowId, newPv);
  }

  public boolean isTouchedBy(long rowId, long genId) {
    int index = getIndex(rowId);
    return index >= 0 ? myProvenanceByIndex.get(index).contains(genId) : false;
  }

  public void clear() {
    myProvenances.clear();
  }

  public void update(ProvenanceMap touches) {
    // Rows in touches whose index is that of the empty list are removed here. If touches never
    // stored the empty list, zeroIdx is -1, which matches no assigned index, so no rows are
    // removed.
    int zeroIdx = TypeUtils.nn(touches.myIndexByProvenance.get(ZERO), -1);
    for (LongLongIterator it : touches.myProvenances.iterator()) {
      int index = Math.toIntExact(it.right());
      if (index == zeroIdx)
        myProvenances.remove(it.left());
      else
        put(it.left(), touches.myProvenanceByIndex.get(index));
    }
  }
}
