package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Events in the order they were added, as a chain of {@link SyncEventNode}s. A list made with
 * {@link #SyncEventList()} collects events; {@link #clear()} empties it but keeps the chain going, so that a
 * node remembered before clearing still leads to the events added after it. A list made with
 * {@link #SyncEventList(SyncEventNode, SyncEventNode)} is a view of the chain from one node to another (to the
 * end of the chain when the last node is null).
 */
public class SyncEventList<E extends SyncEvent> extends AbstractCollection<E> {
  private SyncEventNode<E> myFirst;
  private SyncEventNode<E> myLast;
  private final boolean myView;
  private int mySize;

  public SyncEventList() {
    myView = false;
  }

  public SyncEventList(@Nullable SyncEventNode<E> first, @Nullable SyncEventNode<E> last) {
    myFirst = first;
    myLast = last;
    myView = true;
    // -1 marks the size as not yet counted; a view counts it on the first size() call.
    mySize = -1;
  }

  @Override
  public boolean add(E event) {
    if (myView) throw new UnsupportedOperationException();
    SyncEventNode<E> node = new SyncEventNode<>(event);
    // After clear(), myLast still points at the old tail, so the new node is linked after it and
    // older nodes lead to it.
    if (myLast != null) myLast.next = node;
    if (myFirst == null) myFirst = node;
    myLast = node;
    mySize++;
    return true;
  }

  /**
   * @return the last node added (after {@link #clear()}, the last one added before), or null if none
   */
  @Nullable
  public SyncEventNode<E> getLast() {
    return myLast;
  }

  @Override
  public void clear() {
    if (myView) throw new UnsupportedOperationException();
    myFirst = null;
    mySize = 0;
  }

  @Override
  public int size() {
    if (mySize < 0) {
      int n = 0;
      // Counted once and kept; later calls return the kept number.
      for (Iterator<E> it = iterator(); it.hasNext(); it.next()) n++;
      mySize = n;
    }
    return mySize;
  }

  @NotNull
  @Override
  public Iterator<E> iterator() {
    // A collecting list walks to the end of the chain; a view stops after its last node.
    final SyncEventNode<E> last = myView ? myLast : null;
    return new Iterator<E>() {
      private SyncEventNode<E> myNext = myFirst;

      @Override
      public boolean hasNext() {
        return myNext != null;
      }

      @Override
      public E next() {
        SyncEventNode<E> node = myNext;
        if (node == null) throw new NoSuchElementException();
        myNext = node == last ? null : node.next;
        return node.event;
      }
    };
  }
}
