package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Special case of delegating list for a small frequently occurring lists.
 * Also see {@link DelegatingArrayBackedList} for an optimized implementation which is directly backed by an array.
 */
public class DelegatingSingleElementList<E> extends DelegatingList<E> {
  private E myElement;

  public DelegatingSingleElementList(E element) {
    myElement = element;
  }

  public static <E> DelegatingSingleElementList<E> create(E element) {
    return new DelegatingSingleElementList<E>(element);
  }

  @Override
  protected int initialStorageSize() {
    return 1;
  }

  @Override
  protected E initialStorageGet(int i) {
    if (i != 0)
      throw new IndexOutOfBoundsException(i + " should be 0");
    return myElement;
  }

  @Override
  protected List<E> listFromStorage() {
    // Capacity 2 fits the element plus the likely first add.
    List<E> list = new ArrayList<E>(2);
    list.add(myElement);
    return list;
  }

  @Override
  protected void clearStorage() {
    // Drops the reference so the element is held only by the delegate.
    myElement = null;
  }
}
