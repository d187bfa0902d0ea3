/*
 * Records the planned moves of orphan rows, indexed two ways. One index goes by target parent and
 * item; the other goes by orphan row, giving its candidate parents. addToX fills only the first
 * index; the second is filled directly by callers.
 */
package com.almworks.jira.structure.extension.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.util.LongNLongsMap;
import com.almworks.jira.structure.util.Util;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Iterator;

public class OrphanMoves {
  /**
   * Target parent row to item id to the orphan rows holding that item that may go under it.
   */
  public final WritableLongObjMap<LongObjHppcOpenHashMap<LongArray>> x = new LongObjHppcOpenHashMap<>();
  /**
   * Orphan row to two candidate parents: slot 0 is the preferred one, slot 1 the alternative, and
   * 0 means none.
   */
  public final LongNLongsMap y = new LongNLongsMap(2);

  /**
   * Creates the nested map and list on first use. Adding the same orphan twice stores it twice.
   */
  public void addToX(long rx, long y, long ry) {
    LongObjHppcOpenHashMap<LongArray> moves = x.get(rx);
    if (moves == null) {
      moves = new LongObjHppcOpenHashMap<>();
      x.put(rx, moves);
    }
    LongArray rowsToMove = moves.get(y);
    if (rowsToMove == null) {
      rowsToMove = new LongArray(2);
      moves.put(y, rowsToMove);
    }
    rowsToMove.add(ry);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("x:\n  ").append(Joiner.on("\n  ").join(Util.LONG_OBJ_ITERATOR_TO_STRING.iterable(x)));
    sb.append("\ny:");
    for (LongObjIterator<long[]> it : y) {
      sb.append("\n  ").append(it.left()).append(": ").append(Arrays.toString(it.right()));
    }
    return sb.toString();
  }

}
