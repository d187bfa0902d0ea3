/*
 * Presents a supplier as a blocking queue that always holds exactly one element: size is 1,
 * capacity is 0, and offers are refused. Every read (peek, poll, take, element, remove, drainTo
 * and the iterator's next) calls the supplier again, so nothing is stored and successive reads can
 * return different objects. Consumers can therefore pull a fresh value without the queue ever
 * emptying.
 */
package com.almworks.structure.confluence.helper.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Queue that has one element. The queue supports all operations, but most of them are no-ops. peek/poll/etc operations generate the element
 */
public class OneElementQueue<E> extends AbstractCollection<E> implements BlockingQueue<E> {
  private final Supplier<E> mySupplier;

  public OneElementQueue(Supplier<E> generator) {
    mySupplier = generator;
  }

  /**
   * Called by every read path; the result is not kept, so the supplier runs once per call.
   */
  protected E generate() {
    return mySupplier.get();
  }

  @Override
  public Iterator<E> iterator() {
    // The iterator yields one generated element and then reports no more.
    return new Iterator<E>() {
      boolean used;

      @Override
      public boolean hasNext() {
        return !used;
      }

      @Override
      public E next() {
        if (used) 
          throw new NoSuchElementException();
        used = true;
        return generate();
      }

      @Override
      public void remove() {
        // Removal after next() is accepted but changes nothing, since the generated element was
        // never stored.
        if (!used)
          throw new IllegalStateException();
        // cannot remove generated element
      }
    };
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public boolean offer(E e) {
    return false;
  }

  @Override
  public E remove() {
    return generate();
  }

  @Override
  public E poll() {
    return generate();
  }

  @Override
  public E element() {
    return generate();
  }

  @Override
  public E peek() {
    return generate();
  }

  @Override
  public void put(E e) throws InterruptedException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
    return false;
  }

  @Override
  public E take() throws InterruptedException {
    return generate();
  }

  @Override
  public E poll(long timeout, TimeUnit unit) throws InterruptedException {
    return generate();
  }

  @Override
  public int remainingCapacity() {
    return 0;
  }

  @Override
  public int drainTo(Collection<? super E> c) {
    // Adds one freshly generated element to c and reports 1.
    c.add(generate());
    return 1;
  }

  @Override
  public int drainTo(Collection<? super E> c, int maxElements) {
    // Delegates to drainTo(c), so one element is added whatever maxElements is, even 0.
    return drainTo(c);
  }
}
