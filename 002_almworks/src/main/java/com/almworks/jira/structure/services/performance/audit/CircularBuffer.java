/*
 * Fixed-capacity ring that keeps the most recent bufferSize elements and returns them oldest
 * first. Every add goes through the swappable myCollector, and getElements points it at a no-op
 * while it reads the array. Elements added during a read are therefore dropped instead of being
 * written into the array being copied.
 */
package com.almworks.jira.structure.services.performance.audit;

import com.atlassian.jira.util.Consumer;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Simple ring buffer implementation.
 * Add operation is synchronized, but getElements isn't. 
 */
class CircularBuffer<E> {
  private final E[] buffer;
  private int endIndex = 0;
  private int bufferSize;
  private boolean filled = false;

  private final Consumer<E> myEmptyConsumer = new Consumer<E>() {
    public void consume(@NotNull E elem) {
      // consume nothing
    }
  };

  private final Consumer<E> myAddConsumer = new Consumer<E>() {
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
    // filled becomes true the first time endIndex wraps to 0 and is never cleared; with size 3 the
    // third add sets it.
    filled |= endIndex == 0;
  }

  private int nextIdx(int cur) {
    assert 0 <= cur && cur < bufferSize;
    cur++;
    return cur < bufferSize ? cur : 0;
  }

  public List<E> getElements() {
    synchronized (this) {
      myCollector = myEmptyConsumer;
    }
    List<E> nodes;
    if (filled) {
      List<E> bufferList = Arrays.asList(buffer);
      // Once filled, the oldest element sits at endIndex; with size 3 and adds a,b,c,d the array
      // is [d,b,c], endIndex is 1, and the result is b,c,d.
      nodes = ListUtils.union(bufferList.subList(endIndex, bufferSize), bufferList.subList(0, endIndex));
    } else {
      // Before the first wrap only slots 0 to endIndex-1 hold elements, so only that prefix is
      // copied.
      nodes = Arrays.asList(Arrays.copyOf(buffer, endIndex));
    }
    synchronized (this) {
      myCollector = myAddConsumer;
    }
    return nodes;
  }

}
