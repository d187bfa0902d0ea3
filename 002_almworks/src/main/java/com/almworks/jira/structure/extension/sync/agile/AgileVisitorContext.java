/*
 * Mutable state shared with visitor callbacks during an agile forest walk. It holds the current
 * row and issue, the enclosing deta, the parent stacks and epic path, and detas keyed by closed
 * int ranges.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongArray;
import com.google.common.collect.Maps;

import java.util.NavigableMap;

import com.almworks.structure.commons.util.ClosedIntRange;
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
  public final NavigableMap<ClosedIntRange, AgileSyncUtils.Deta> detas = Maps.newTreeMap(AgileSyncUtils.RANGE_COMPARATOR);
  public int size;
  public int index;
  public ClosedIntRange range;

  /**
   * Returns 0 when no deta is set, so callers compare against 0 instead of checking for null.
   */
  public long getDetaIssue() {
    return deta == null ? 0 : deta.issue;
  }

  public long getDetaRow() {
    return deta == null ? 0 : deta.row;
  }

  @Nullable
  public AgileSyncUtils.Deta detaByIndex(int index) {
    // narrowRange picks the range key for the index, and the map lookup returns null when that key
    // has no deta.
    ClosedIntRange range = AgileSyncUtils.narrowRange(index, detas.navigableKeySet());
    return detas.get(range);
  }
}
