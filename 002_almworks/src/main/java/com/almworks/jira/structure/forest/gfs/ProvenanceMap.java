package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongIterator;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import org.jetbrains.annotations.NotNull;

/**
 * Collection of provenances by row id.
 * Equal provenances are stored once and shared by index.
 */
class ProvenanceMap {
  /**
   * Provenance reported for a row that has no recorded entry: a single zero generation.
   */
  private static final LongArray ZERO = LongArray.create(new long[] {0});

  /**
   * key is index in the map;
   * value is the provenance values.
   */
  private final BiMap<Integer, LongArray> myProvenanceByIndex = HashBiMap.create();

  /**
   * Live inverse view of myProvenanceByIndex; both directions stay in step, so equal provenance
   * arrays always share one index.
   */
  private final BiMap<LongArray, Integer> myIndexByProvenance = myProvenanceByIndex.inverse();

  /**
   * key is row id;
   * value is index in {@link #myProvenanceByIndex}.
   * If not in the map, there are no recorded provenances for a row id.
   */
  private final IntBackedLongLongMap myProvenances;

  /**
   * Next index to use for storing provenances.
   * Starts with 1, as 0 means that no index is assigned.
   */
  private int myNextIndex = 1;

  public ProvenanceMap() {
    myProvenances = new IntBackedLongLongMap();
  }

  /**
   * Shares the stored LongArray instances with the source. That is safe only as long as stored
   * arrays are never mutated; getOrCreateIndex copies before storing.
   */
  public ProvenanceMap(ProvenanceMap copyFrom) {
    myProvenanceByIndex.putAll(copyFrom.myProvenanceByIndex);
    myNextIndex = copyFrom.myNextIndex;
    myProvenances = new IntBackedLongLongMap(copyFrom.myProvenances);
  }

  /**
   * Returns the shared stored array, or ZERO when the row is unknown; callers must not modify it.
   */
  @NotNull
  public LongList getProvenance(long rowId) {
    int index = getIndex(rowId);
    if (index >= 0)
      return myProvenanceByIndex.get(index);
    else
      return ZERO;
  }

  @NotNull
  public LongArray accessProvenance(long rowId) throws MissingRowException {
    int index = getIndex(rowId);
    if (index >= 0)
      return myProvenanceByIndex.get(index);
    else
      throw new MissingRowException(rowId);
  }

  /**
   * -1 marks an absent row. Real indexes start at 1, so a negative result always means no entry.
   */
  private int getIndex(long rowId) {
    return Math.toIntExact(myProvenances.getOrDefault(rowId, -1));
  }

  public void put(long rowId, LongArray pv) {
    myProvenances.put(rowId, getOrCreateIndex(pv));
  }

  /**
   * nni maps a null lookup to 0, and 0 is never assigned because myNextIndex starts at 1. A result
   * of 0 therefore means the provenance is new.
   */
  private int getOrCreateIndex(LongArray pv) {
    int index = StructureUtil.nni(myIndexByProvenance.get(pv));
    if (index == 0) {
      index = myNextIndex++;
      // Stores a copy, so later changes to the caller's array cannot change a shared entry or its
      // hash key.
      myProvenanceByIndex.put(index, LongArray.copy(pv));
    }
    return index;
  }

  /**
   * Appends genId to the row's current provenance; throws MissingRowException if the row has none.
   * Example: provenance [3, 7] touched with 9 becomes [3, 7, 9], which is stored under its own
   * shared index.
   */
  public void touch(long rowId, long genId) {
    LongArray oldPv = accessProvenance(rowId);
    LongArray newPv = new LongArray(oldPv.size() + 1);
    newPv.addAll(oldPv);
    newPv.addAll(genId);
    put(rowId, newPv);
  }

  public boolean isTouchedBy(long rowId, long genId) {
    int index = getIndex(rowId);
    return index >= 0 && myProvenanceByIndex.get(index).contains(genId);
  }

  /**
   * Only row assignments are dropped; the stored provenances and myNextIndex remain, so indexes
   * are never reused.
   */
  public void clear() {
    myProvenances.clear();
  }

  /**
   * Applies another map's row assignments. A row whose provenance there equals ZERO is removed
   * here instead of copied; zeroIdx is -1 when ZERO is absent, which never matches a real index.
   */
  public void update(ProvenanceMap touches) {
    int zeroIdx = StructureUtil.nn(touches.myIndexByProvenance.get(ZERO), -1);
    for (LongLongIterator it : touches.myProvenances.iterator()) {
      int index = Math.toIntExact(it.right());
      if (index == zeroIdx)
        myProvenances.remove(it.left());
      else
        put(it.left(), touches.myProvenanceByIndex.get(index));
    }
  }
}
