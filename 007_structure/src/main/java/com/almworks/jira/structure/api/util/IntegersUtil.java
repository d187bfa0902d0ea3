package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongCollections;
import com.almworks.integers.LongList;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the integers collections.
 */
public class IntegersUtil {
  /**
   * True when the two lists have no value in common; an empty or null list shares nothing.
   * The smaller list is sorted and each value of the larger one is binary-searched in it.
   */
  public static boolean isMutuallyExclusive(@Nullable LongList list1, @Nullable LongList list2) {
    if (list1 == null || list2 == null || list1.isEmpty() || list2.isEmpty()) return true;
    // The smaller list is the one sorted; the larger one is only scanned.
    boolean sw = list2.size() < list1.size();
    LongList sorted = LongCollections.toSortedUnique(sw ? list2 : list1);
    LongList check = sw ? list1 : list2;
    for (int i = 0, size = check.size(); i < size; i++) {
      // binarySearch needs the sorted list; any non-negative result means the value was found.
      if (sorted.binarySearch(check.get(i)) >= 0) return false;
    }
    return true;
  }
}
