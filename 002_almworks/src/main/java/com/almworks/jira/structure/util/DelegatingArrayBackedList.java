package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Optimized version of {@link DelegatingList} which is backed by array in the initial storage.
 */
public class DelegatingArrayBackedList<E> extends DelegatingList<E> {
  private E[] myArray;

  /**
   * @param array data source for the initial storage. We'll use this array directly, so nobody else should modify it
   */
  public DelegatingArrayBackedList(E... array) {
    if (array == null)
      throw new NullPointerException();
    myArray = array;
  }

  public static <E> DelegatingArrayBackedList<E> create(E... array) {
    return new DelegatingArrayBackedList<E>(array);
  }

  @Override
  protected int initialStorageSize() {
    return myArray.length;
  }

  @Override
  protected E initialStorageGet(int i) {
    return myArray[i];
  }

  @Override
  protected List<E> listFromStorage() {
    // Checked only when assertions are on; building the copy goes through get and size, which must
    // not come back here.
    assert notCalledFromGetOrSize();
    // Copies through this list's own get and size before clearStorage drops the array.
    return new ArrayList<E>(this);
  }

  private static boolean notCalledFromGetOrSize() {
    StackTraceElement[] trace = new Throwable().getStackTrace();
    // Frame 0 is this method and frame 1 is listFromStorage, so frame 2 is the caller of
    // listFromStorage.
    if (trace.length > 2) {
      String method = trace[2].getMethodName();
      assert !"get".equals(method);
      assert !"size".equals(method);
    }
    return true;
  }

  @Override
  protected void clearStorage() {
    myArray = null;
  }
}
