package com.almworks.jira.structure.statistics;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;

import org.jetbrains.annotations.Nullable;

/**
 * Bins are upper bounds in ascending order, with an extra open-ended last bin named "inf".
 */
public class BinUtil {

  /**
   * Find name of the array bin (enclosed+1 - see {@link #findBinIndex(int, IntList)}) for the given value.
   * For example, with bins=(0,5), values (0,..,5,6) are placed into bins names (0,5,inf).
   *
   * @param value to calculate bin, should be >= 0
   * @param bins  predefined bin bounds, in ascending order
   *
   * @return for example, for bins (1, 11, 21), the value 6 is binned into "11"
   */
  public static String findBin(int value, @Nullable int... bins) {
    // Builds a fresh list from the varargs on every call.
    IntArray binList = new IntArray(bins);
    return getBinName(findBinIndex(value, binList), binList);
  }

  /**
   * For a given bin index, returns its String representation
   * @param idx - index of bin, see {@link #findBinIndex(int, IntList)}
   * @param bins - list of predefined bin bounds
   * @return name of bin.
   */
  public static String getBinName(int idx, @Nullable IntList bins) {
    if (bins == null || bins.isEmpty())
      return "";
    // The index just past the last bound is the open-ended bin.
    return idx == bins.size() ? "inf" : Integer.toString(bins.get(idx));
  }

  /**
   * Guaranteed to be > 0
   */
  public static int getBinArrayLength(@Nullable IntList bins) {
    // One bin per bound plus the overflow bin, or a single bin when there are no bounds.
    return bins == null || bins.isEmpty() ? 1 : bins.size() + 1;
  }

  /**
   * For given statistic value computes the index of the array bin (enclosed+1) - in which the value should be placed.
   * For example, with bins list (0,5) values (0,1,2,3,4,5) go to the zeroth bin,
   * values (6,...) go to the first bin (inf).
   *
   * @param value - value to calculate bin, should be >= 0.
   * @param bins  - predefined bin bounds.
   * @return index of the bin to be placed into. If the list is empty - then 0 is guaranteed. Otherwise in range of [0,bins.length].
   * For the given input sequence (0,1,2,3,4,5,6) result are (0,0,0,0,0,0,1)
   */
  public static int findBinIndex(int value, @Nullable IntList bins) {
    if (bins == null || bins.isEmpty())
      return 0;

    int valueBinIdx = -1;
    int size = bins.size();
    // Stops at the first bound the value does not exceed, so bounds are inclusive: with (0,5), 5
    // maps to 0 and 6 to 1.
    for (int i = 0; valueBinIdx < 0 && i < size; i++) {
      if (value > bins.get(i))
        continue;

      valueBinIdx =  i;
    }
    // Values above every bound go to the overflow index, which equals size.
    return valueBinIdx >= 0 ? valueBinIdx : size;
  }
}
