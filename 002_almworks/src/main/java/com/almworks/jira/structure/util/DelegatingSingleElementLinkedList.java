package com.almworks.jira.structure.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Like {@link DelegatingSingleElementList}, for lists that mostly hold one element, but once
 * changed the elements go to a {@link LinkedList}, for lists that are changed often while iterated.
 */
public class DelegatingSingleElementLinkedList<E> extends DelegatingList<E> {
  private E myElement;

  public DelegatingSingleElementLinkedList(E element) {
    myElement = element;
  }

  @Override
  protected int initialStorageSize() {
    return 1;
  }

  @Override
  protected E initialStorageGet(int i) {
    // Only index 0 exists while the single element is held.
    if (i != 0)
      throw new IndexOutOfBoundsException(i + " should be 0");
    return myElement;
  }

  @Override
  protected List<E> listFromStorage() {
    // A LinkedList keeps removals cheap while the list is being iterated once it has been changed.
    List<E> list = new LinkedList<E>();
    list.add(myElement);
    return list;
  }

  @Override
  protected void clearStorage() {
    myElement = null;
  }
}
