package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Iterates over the values of the source iterator for which the condition gives {@code true}.
 */
public class LongFilteringIterator extends LongFindingIterator {
  @NotNull
  private final LongIterator mySource;
  @NotNull
  private final La<? super Long, Boolean> myCondition;

  public LongFilteringIterator(@NotNull LongIterator source, @NotNull La<? super Long, Boolean> condition) {
    mySource = source;
    myCondition = condition;
  }

  @Override
  protected boolean findNext() {
    while (mySource.hasNext()) {
      // Each value is boxed to a Long for the condition.
      long value = mySource.nextValue();
      // Comparing with Boolean.TRUE treats a null from the condition as a rejection instead of
      // failing on unboxing.
      if (Boolean.TRUE.equals(myCondition.la(value))) {
        myNext = value;
        return true;
      }
    }
    return false;
  }
}
