package com.almworks.structure.commons.perfstats;

import com.atlassian.jira.util.Consumer;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 'Almost thread-safe' circular buffer provides limited data for stats collection only, NOT reliable!
 * In rare edge cases, a node can be
 * overwritten during collection thus resulting in garbage data.
 */
public class CircularBuffer<E> {

  /**
   * Fixed-size ring; once it is full, each new element overwrites the oldest one.
   */
  private final E[] buffer;

  private int endIndex = 0;
  private int bufferSize;
  private boolean filled = false;

  private final Consumer<E> myEmptyConsumer = new Consumer<E>() {
    @Override
    public void consume(@NotNull E elem) {
    }
  };

  private final Consumer<E> myAddConsumer = new Consumer<E>() {
    @Override
    public void consume(@NotNull E elem) {
      add0(elem);
    }
  };

  private Consumer<E> myCollector = myAddConsumer;


  public CircularBuffer(int bufferSize) {
    //noinspection unchecked
    buffer = (E[]) new Object[bufferSize];
    this.bufferSize = bufferSize;
  }

  public synchronized void add(E elem) {
    myCollector.consume(elem);
  }

  private void add0(E elem) {
    buffer[endIndex] = elem;
    endIndex = nextIdx(endIndex);
    // Wrapping back to index 0 means every slot has been written at least once.
    filled |= endIndex == 0;
  }

  private int nextIdx(int cur) {
    // endIndex always stays within [0, bufferSize).
    assert 0 <= cur && cur < bufferSize;
    cur++;
    return cur < bufferSize ? cur : 0;
  }

  public List<E> getElements() {
    /**
     * Instead of using explicit synchronization, some thread-confinement is used here. If the "collector" thread runs
     * concurrently, the other thread is allowed to collect data in a read-only manner. The writers only get blocked
     * for a very short time interval, during the stats flush.
     */
    synchronized (this) { myCollector = myEmptyConsumer; }
    final List<E> nodes;
    // When full, the oldest element sits at endIndex, so the result is endIndex..end followed by
    // 0..endIndex, in insertion order.
    if (filled) {
      final List<E> bufferList = Arrays.asList(buffer);
      nodes = ListUtils.union(bufferList.subList(endIndex, bufferSize), bufferList.subList(0, endIndex));
    } else {
      nodes = Arrays.asList(Arrays.copyOf(buffer, endIndex));
    }
    // Adds made during the snapshot are discarded rather than queued.
    synchronized (this) { myCollector = myAddConsumer; }
    return nodes;

  }
}
