/*
 * Mutable state that visitForest updates row by row and passes to AgileForestVisitor callbacks:
 * the current row and issue, ancestor stacks with one entry per open level, and the epic in
 * effect.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.integers.LongArray;
import com.google.common.collect.Maps;

import java.util.NavigableMap;

import org.apache.commons.lang.math.IntRange;
import org.jetbrains.annotations.Nullable;

class AgileVisitorContext {
  public long row;
  public long issueId;
  public AgileSyncUtils.Deta deta;
  public long prevEpic;
  public long parentRow;
  public final LongArray parents = new LongArray();
  public final LongArray parentRows = new LongArray();
  public final LongArray epicPath = new LongArray();
  /**
   * Maps epic subtree index ranges to their Deta; RANGE_COMPARATOR makes detaByIndex pick the
   * innermost range holding an index.
   */
  public final NavigableMap<IntRange, AgileSyncUtils.Deta> detas = Maps.newTreeMap(AgileSyncUtils.RANGE_COMPARATOR);
  public int size;
  public int index;
  public IntRange range;

  public long getDetaIssue() {
    return deta == null ? 0 : deta.issue;
  }

  public long getDetaRow() {
    return deta == null ? 0 : deta.row;
  }

  @Nullable
  public AgileSyncUtils.Deta detaByIndex(int index) {
    IntRange range = AgileSyncUtils.narrowRange(index, detas.navigableKeySet());
    return detas.get(range);
  }
}
