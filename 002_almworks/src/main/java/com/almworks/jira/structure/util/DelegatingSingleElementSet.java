/*
 * Set that keeps one element in a field until it is changed; the first add, or a remove of that
 * element, replaces the field with a HashSet delegate and sets myElement to null, after which
 * contains, iterator, size, add and remove all go to the delegate.
 */
package com.almworks.jira.structure.util;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class DelegatingSingleElementSet<E> extends AbstractSet<E> {
  private E myElement;
  private Set<E> myDelegate;

  public DelegatingSingleElementSet(E element) {
    myElement = element;
  }

  public static <E> DelegatingSingleElementSet<E> create(E element) {
    return new DelegatingSingleElementSet<E>(element);
  }

  @Override
  public boolean add(E e) {
    // The single element is moved into the new HashSet first, so adding an equal element returns
    // false and size stays 1.
    if (myDelegate == null) {
      myDelegate = new HashSet<E>();
      myDelegate.add(myElement);
      myElement = null;
    }
    return myDelegate.add(e);
  }

  @Override
  public boolean contains(Object o) {
    return myDelegate == null ? Util.equals(myElement, o) : myDelegate.contains(o);
  }

  @Override
  public boolean remove(Object o) {
    if (myDelegate == null) {
      if (!Util.equals(myElement, o))
        return false;
      // Removing the only element switches to an empty delegate instead of clearing the field,
      // because size reports 1 whenever no delegate exists.
      myDelegate = new HashSet<E>();
      myElement = null;
      return true;
    } else {
      return myDelegate.remove(o);
    }
  }

  @Override
  public Iterator<E> iterator() {
    return myDelegate == null ? new InitialStorageIterator() : myDelegate.iterator();
  }

  @Override
  public int size() {
    return myDelegate == null ? 1 : myDelegate.size();
  }

  private class InitialStorageIterator implements Iterator<E> {
    private boolean myCalledNext;

    @Override
    public boolean hasNext() {
      return !myCalledNext;
    }

    @Override
    public E next() {
      if (!myCalledNext) {
        myCalledNext = true;
        return myElement;
      } else {
        throw new NoSuchElementException();
      }
    }

    @Override
    public void remove() {
      // Removal works only after next and while still in single-element mode; it goes through the
      // outer remove, which leaves an empty delegate.
      if (myCalledNext && myDelegate == null) {
        DelegatingSingleElementSet.this.remove(myElement);
      } else {
        throw new IllegalStateException();
      }
    }
  }
}
