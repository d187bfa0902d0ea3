package com.almworks.jira.structure.api.util;

import com.almworks.integers.AbstractLongList;

import java.util.List;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only long list view of a Java list, each element turned into a long by the function.
 */
public class JavaListToLongListAdapter<T> extends AbstractLongList {
  @NotNull
  private final List<T> myList;
  @NotNull
  private final ToLongFunction<? super T> myFunction;

  public JavaListToLongListAdapter(@NotNull List<T> list, @NotNull ToLongFunction<? super T> function) {
    myList = list;
    myFunction = function;
  }

  public int size() {
    return myList.size();
  }

  /**
   * The function runs on every call and nothing is cached, so changes to the backing list show
   * through this view.
   */
  public long get(int index) {
    return myFunction.applyAsLong(myList.get(index));
  }
}
