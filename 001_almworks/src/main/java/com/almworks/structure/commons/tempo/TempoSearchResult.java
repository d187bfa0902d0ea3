/*
 * A generic search result that pairs the returned options with a total count. The total is stored
 * separately from the options and is never checked against their size, so it can describe more
 * matches than the collection holds.
 */
package com.almworks.structure.commons.tempo;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TempoSearchResult<T> {
  private final Collection<T> myOptions;
  private final int myTotal;

  public TempoSearchResult(@NotNull Collection<T> options, int total) {
    myOptions = options;
    myTotal = total;
  }

  public Collection<T> getOptions() {
    return myOptions;
  }

  public int getTotal() {
    return myTotal;
  }

}
