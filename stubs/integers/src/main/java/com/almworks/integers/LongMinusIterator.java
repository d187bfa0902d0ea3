// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** The values of the sorted sequence include that the sorted sequence exclude lacks, in order. */
public class LongMinusIterator extends LongFindingIterator {
  private final LongIterator myInclude;
  private final LongIterator myExclude;
  private boolean myExcludeHas;
  private long myExcludeValue;

  public LongMinusIterator(LongIterable include, LongIterable exclude) {
    myInclude = include.iterator();
    myExclude = exclude.iterator();
    myExcludeHas = myExclude.hasNext();
    if (myExcludeHas) myExcludeValue = myExclude.nextValue();
  }

  @Override
  protected boolean findNext() {
    while (myInclude.hasNext()) {
      long v = myInclude.nextValue();
      while (myExcludeHas && myExcludeValue < v) {
        myExcludeHas = myExclude.hasNext();
        if (myExcludeHas) myExcludeValue = myExclude.nextValue();
      }
      if (!myExcludeHas || myExcludeValue != v) {
        myNext = v;
        return true;
      }
    }
    return false;
  }
}
