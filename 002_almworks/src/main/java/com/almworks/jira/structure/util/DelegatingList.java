/*
 * List that reads from a subclass's initial storage until its first change: set, add or remove
 * copies that storage into a delegate list via listFromStorage, then calls clearStorage, and from
 * then on every get and size call is served by the delegate.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.util.NotNull;

import java.util.AbstractList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class DelegatingList<E> extends AbstractList<E> {
  @Nullable
  private List<E> myDelegate;

  @Override
  public E get(int i) {
    return myDelegate == null ? initialStorageGet(i) : myDelegate.get(i);
  }

  @Override
  public int size() {
    return myDelegate == null ? initialStorageSize() : myDelegate.size();
  }

  @Override
  public E set(int i, E e) {
    return getOrCreateDelegate().set(i, e);
  }

  @Override
  public void add(int i, E e) {
    getOrCreateDelegate().add(i, e);
  }

  @Override
  public E remove(int i) {
    return getOrCreateDelegate().remove(i);
  }

  @NotNull
  private List<E> getOrCreateDelegate() {
    if (myDelegate == null) {
      // The copy must be made before clearStorage drops the initial data, because listFromStorage
      // may read the elements through get and size while no delegate exists yet.
      myDelegate = listFromStorage();
      clearStorage();
    }
    return myDelegate;
  }

  protected abstract int initialStorageSize();

  protected abstract E initialStorageGet(int i);

  protected abstract List<E> listFromStorage();

  protected abstract void clearStorage();
}
