/*
 * Sweeps weighted ranges in order of start and cuts the timeline into consecutive segments,
 * mapping each segment to every weight-and-value index active across it. The finish stack holds
 * pending finishes, the cursor marks where the next segment begins, and the index set holds what
 * is currently active. Each incoming range first closes finishes at or before its start, then
 * opens a gap segment up to its start, then joins the active set. The fields are never reset, so
 * one instance serves one merge call.
 */
package com.almworks.structure.gantt.calendar.weighed;

import com.almworks.structure.gantt.TimestampRange;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class CapacityRangeMerger<U> {
  private final static Comparator<WeighedTimestampRange> myComparator = Comparator.comparing(TimestampRange::getStart);

  private final Multimap<TimestampRange, WeighedIndex<U>> myResult = LinkedHashMultimap.create();
  private final Set<WeighedIndex<U>> myIndexes = Sets.newHashSet();
  private NavigableMap<Long, ArrayList<WeighedIndex<U>>> myFinishStack = new TreeMap<>();
  private Long myCursor = null;

  /**
   * Returns the merger's own mutable result collection, use it with caution.
   */
  @NotNull
  public Multimap<TimestampRange, WeighedIndex<U>> merge(@NotNull Stream<Pair<WeighedTimestampRange, U>> ranges) {
    Stream<Pair<WeighedTimestampRange, U>> sorted = ranges.sorted((o1, o2) -> myComparator.compare(o1.getKey(), o2.getKey()));

    // Example: A=[0,10] and B=[5,15] give [0,5]→A, [5,10]→A,B and [10,15]→B; spans with no active
    // index produce no entry.
    sorted.forEachOrdered(p -> {
      WeighedTimestampRange currentRange = p.getLeft();
      NavigableMap<Long, ArrayList<WeighedIndex<U>>> finishToClose = getFinishToClose(p.getKey());

      closePendingFinishes(finishToClose);

      pushFinish(p);

      // we have new start time after cursor
      if (myCursor != null && currentRange.isAfter(myCursor))
        add(new TimestampRange(myCursor, currentRange.getStart()));

      myCursor = currentRange.getStart();

      myIndexes.add(new WeighedIndex<>(currentRange.getWeight(), p.getRight()));
    });

    // close left ranges
    closePendingFinishes(myFinishStack);

    return myResult;
  }

  @NotNull
  private NavigableMap<Long, ArrayList<WeighedIndex<U>>> getFinishToClose(@NotNull WeighedTimestampRange p) {
    Long start = p.getStart();

    if (myFinishStack.floorKey(start) == null)
      return Collections.emptyNavigableMap();

    // Finishes equal to the start are closed as well, so a range ending at 5 does not overlap one
    // starting at 5.
    NavigableMap<Long, ArrayList<WeighedIndex<U>>> toClose = new TreeMap<>(myFinishStack.headMap(start, true));

    if (!toClose.isEmpty())
      myFinishStack = new TreeMap<>(myFinishStack.tailMap(start, false));

    return toClose;
  }

  private void closePendingFinishes(SortedMap<Long, ArrayList<WeighedIndex<U>>> toClose) {
    if (myCursor == null)
      return;

    for (Map.Entry<Long, ArrayList<WeighedIndex<U>>> finish : toClose.entrySet()) {
      Long f = finish.getKey();
      add(new TimestampRange(myCursor, f));

      // Removal matches by WeighedIndex equality, since the index pushed on the finish stack is a
      // separate object from the one added to the active set.
      finish.getValue().forEach(myIndexes::remove);
      myCursor = f;
    }
  }

  private void pushFinish(@NotNull Pair<WeighedTimestampRange, U> p) {
    Long currentFinish = p.getLeft().getFinish();
    ArrayList<WeighedIndex<U>> ranges = myFinishStack.computeIfAbsent(currentFinish, k -> Lists.newArrayList());
    ranges.add(new WeighedIndex<>(p.getLeft().getWeight(), p.getRight()));
  }

  private void add(TimestampRange range) {
    if (!myIndexes.isEmpty())
      myResult.putAll(range, myIndexes);
  }
}
