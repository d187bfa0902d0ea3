package com.almworks.jira.structure.extension.sync;

import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.util.LongNIntsMap;
import com.almworks.structure.commons.util.RowIssueCache;

/**
 * Finds, for a sub-item row at subIndex, the nearest rows before and after it whose item is
 * parentIssue, and ranks them as candidate parents. Found indexes are cached per subIssue. A later
 * call for the same item at a greater index then scans backward only as far as the last following
 * match.
 */
public class PossibleParentRowsFinder {
  /**
   * subIssue to [preceding index, following index], as found before the subtree adjustment below.
   */
  private final LongNIntsMap mySubTaskContextMap = new LongNIntsMap(2);
  private final int[] mySubTaskContext = new int[2];

  /**
   * Finds up to two candidate parent rows around the row at the given index.
   *
   * @return two rows, the preferred one first; unused slots are 0
   */
  public long[] find(int subIndex, long parentIssue, long subIssue, int forestSize, int subtreeEnd,
      RowIssueCache rowIssueCache, IndexedForest forest)
  {
    long[] rxs = new long[2];
    // If parentIssue is 0, both slots stay 0.
    if (parentIssue != 0) {
      int rxPreIdx;
      int rxFlwIdx;

      if (mySubTaskContextMap.get(subIssue, mySubTaskContext)) {
        rxPreIdx = mySubTaskContext[0];
        rxFlwIdx = mySubTaskContext[1];

        // The cached following index already holds a match, so the backward scan stops there at
        // the latest. With a cache of (3, 10) and subIndex 15, rows 14 to 11 are checked. At
        // subIndex <= 10 both cached indexes are reused.
        if (subIndex > rxFlwIdx) {
          for (rxPreIdx = subIndex - 1;
               rxPreIdx > rxFlwIdx && rowIssueCache.getIssueId(forest.row(rxPreIdx)) != parentIssue; rxPreIdx--);

          for (rxFlwIdx = subIndex + 1;
               rxFlwIdx < forestSize && rowIssueCache.getIssueId(forest.row(rxFlwIdx)) != parentIssue; rxFlwIdx++);
        }
      } else {
        for (rxPreIdx = subIndex - 1;
             rxPreIdx >= 0 && rowIssueCache.getIssueId(forest.row(rxPreIdx)) != parentIssue; rxPreIdx--);

        for (rxFlwIdx = subIndex + 1;
             rxFlwIdx < forestSize && rowIssueCache.getIssueId(forest.row(rxFlwIdx)) != parentIssue; rxFlwIdx++);
      }

      mySubTaskContext[0] = rxPreIdx;
      mySubTaskContext[1] = rxFlwIdx;
      mySubTaskContextMap.put(subIssue, mySubTaskContext);

      // A match inside the sub-item's own subtree does not count, so the search starts again at
      // subtreeEnd.
      if (rxFlwIdx < subtreeEnd) {
        for (rxFlwIdx = subtreeEnd;
             rxFlwIdx < forestSize && rowIssueCache.getIssueId(forest.row(rxFlwIdx)) != parentIssue; rxFlwIdx++);
      }

      // If nothing matches past the subtree, the in-subtree match from the cache is used.
      if (rxFlwIdx >= forestSize && mySubTaskContext[1] < forestSize)
        rxFlwIdx = mySubTaskContext[1];

      if (rxPreIdx < 0) {
        if (rxFlwIdx < forestSize)
          rxs[0] = forest.row(rxFlwIdx);
        else
          rxs[0] = 0;
        rxs[1] = 0;
      } else if (rxFlwIdx >= forestSize) {
        if (rxPreIdx >= 0)
          rxs[0] = forest.row(rxPreIdx);
        else
          rxs[0] = 0;
        rxs[1] = 0;
      } else {
        // The following row comes first only when it is strictly closer and outside the subtree.
        // With subIndex 10, pre 4, flw 12 and subtreeEnd 11: 6 > 2 and 12 >= 11, so row 12 comes
        // first.
        if (subIndex - rxPreIdx > rxFlwIdx - subIndex && rxFlwIdx >= subtreeEnd) {
          rxs[0] = forest.row(rxFlwIdx);
          rxs[1] = forest.row(rxPreIdx);
        } else {
          rxs[0] = forest.row(rxPreIdx);
          rxs[1] = forest.row(rxFlwIdx);
        }
      }
    }

    return rxs;
  }
}
