/*
 * Mutable state that visitForest updates row by row and passes to each visitor callback. It holds
 * the current row and issue, ancestor stacks with one entry per open level, and Deta records keyed
 * by subtree range.
 */
package com.almworks.structure.commons.agile;

import com.almworks.integers.LongArray;
import com.almworks.structure.commons.util.ClosedIntRange;

import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

public class AgileVisitorContext {
  public long row; // current row id
  public long issueId; // current row issue id
  public AgileCommonUtil.Deta deta; // current deta
  public long prevEpic;
  public long parentRow;
  public final LongArray parents = new LongArray();
  public final LongArray parentRows = new LongArray();
  public final LongArray epicPath = new LongArray();
  public final NavigableMap<ClosedIntRange, AgileCommonUtil.Deta> detas = new TreeMap<>(AgileCommonUtil.RANGE_COMPARATOR);

  public int size;
  public int index;
  public ClosedIntRange range;

  public long getDetaIssue() {
    return deta == null ? 0 : deta.issue;
  }
  public long getDetaRow() {
    return deta == null ? 0 : deta.row;
  }

  @Nullable
  public AgileCommonUtil.Deta detaByIndex(int index) {
    // The first range in RANGE_COMPARATOR order that contains index is the innermost one. When
    // none contains it, ZERO_RANGE matches no key, so the result is null.
    ClosedIntRange range = AgileCommonUtil.narrowRange(index, detas.navigableKeySet());
    return detas.get(range);
  }
}
