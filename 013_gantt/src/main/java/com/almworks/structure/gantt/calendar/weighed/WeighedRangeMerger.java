package com.almworks.structure.gantt.calendar.weighed;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Sweep-line merge of overlapping weighed ranges into non-overlapping pieces whose weight is the
 * sum of the ranges covering them. It holds state, so use each instance for one merge only.
 * Example: [0,10) weight 50 and [5,15) weight 100 give [0,5) 50, [5,10) 150, [10,15) 100.
 */
public abstract class WeighedRangeMerger<T extends Comparable<? super T>> {

  private final Comparator<WeighedRange<T>> myComparator;
  private final RangeFactory<T> myRangeFactory;

  private final List<WeighedRange<T>> myResult = Lists.newArrayList();

  /**
   * Pending finish times of open ranges, each mapped to the total weight ending there.
   */
  private NavigableMap<T, Integer> myFinishStack = new TreeMap<>();
  private T myCursor = null;
  private int myWeight = 0;

  WeighedRangeMerger(Comparator<WeighedRange<T>> comparator, RangeFactory<T> rangeFactory) {
    myComparator = comparator;
    myRangeFactory = rangeFactory;
  }

  public List<WeighedRange<T>> merge(Stream<WeighedRange<T>> ranges) {
    Stream<WeighedRange<T>> sorted = ranges.sorted(myComparator);

    sorted.forEachOrdered(r -> {
      // 1. getting ranges to close

      NavigableMap<T, Integer> finishToClose = getFinishToClose(r);

      // 2. closing previously opened ranges that are ending before current item starts

      closePendingFinishes(finishToClose);

      // 3. remembering finish time of current item

      pushFinish(r);

      // 4. creating range for part of current item after start of previously opened ranges

      if (myCursor != null && r.isAfter(myCursor)) {
        // Emits the stretch between the previous cursor and this start at the weight accumulated
        // so far.
        WeighedRange<T> rangeToStart = myRangeFactory.create(myCursor, r.getStart(), myWeight);
        add(rangeToStart);
      }

      // 5. syncing cursor and weight with current item

      myCursor = r.getStart();

      // Weight is added only after the stretch before this start has been emitted.
      myWeight += r.getWeight();
    });

    // 6. closing all opened ranges in the end

    closePendingFinishes(myFinishStack);

    // Pieces with zero or negative weight are dropped, so gaps where no range is open never
    // appear.
    return myResult;
  }

  private NavigableMap<T, Integer> getFinishToClose(WeighedRange<T> r) {
    // Finishes at or before the new start are closed; a finish equal to the start is included, so
    // touching ranges do not overlap.
    if (myFinishStack.floorKey(r.getStart()) == null) return Collections.emptyNavigableMap();

    // finishToClose is a part of finish map to be closed
    NavigableMap<T, Integer> toClose = new TreeMap<>(myFinishStack.headMap(r.getStart(), true));

    // if there are any ranges to close replace map of finish to be closed with map of ranges left open
    if (toClose.size() > 0) myFinishStack = new TreeMap<>(myFinishStack.tailMap(r.getStart(), false));

    return toClose;
  }

  private void closePendingFinishes(SortedMap<T, Integer> toClose) {
    // Before the first range is seen there is nothing open to close.
    if (myCursor == null) return;
    for (Map.Entry<T, Integer> entry : toClose.entrySet()) {
      T finish = entry.getKey();
      add(myRangeFactory.create(myCursor, finish, myWeight));
      // Remove the weight of the ranges that finish here before moving on to the next piece.
      myWeight -= entry.getValue();
      myCursor = finish;
    }
  }

  private void pushFinish(WeighedRange<T> cur) {
    T finish = cur.getFinish();

    // Ranges sharing a finish time have their weights summed under one key.
    int existingFinishWeight = StructureUtil.nni(myFinishStack.get(finish));
    myFinishStack.put(finish, existingFinishWeight + cur.getWeight());
  }

  private void add(WeighedRange<T> range) {
    if (range.getWeight() > 0) myResult.add(range);
  }

}
