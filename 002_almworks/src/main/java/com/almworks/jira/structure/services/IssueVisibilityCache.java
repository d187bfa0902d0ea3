/*
 * Holds two sets of issue ids, those already checked and those found invisible, as compressed
 * bitmaps indexed by id. An instance starts empty or is built from sorted id lists. merge combines
 * two instances into a new one by union and leaves both inputs unchanged. The iterators return ids
 * in ascending order as longs through EWAHWrappingIterator.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.util.FindingLongIterator;
import com.almworks.jira.structure.util.Util;
import com.googlecode.javaewah.EWAHCompressedBitmap;
import com.googlecode.javaewah.IntIterator;

import java.util.NoSuchElementException;

public class IssueVisibilityCache {
  private final EWAHCompressedBitmap myChecked;
  private final EWAHCompressedBitmap myInvisible;

  /**
   * Each id goes through Util.toInt because the bitmaps index by int. The asserts check that both
   * lists are ascending, which is the order the loops set bits in.
   */
  public IssueVisibilityCache(LongList checkedSorted, LongList invisibleSorted) {
    assert checkedSorted.isSorted() : checkedSorted;
    assert invisibleSorted.isSorted() : invisibleSorted;
    myChecked = new EWAHCompressedBitmap();
    for (LongIterator ii : checkedSorted)
      myChecked.set(Util.toInt(ii.value()));
    myInvisible = new EWAHCompressedBitmap();
    for (LongIterator ii : invisibleSorted)
      myInvisible.set(Util.toInt(ii.value()));
  }

  public IssueVisibilityCache() {
    myChecked = new EWAHCompressedBitmap();
    myInvisible = new EWAHCompressedBitmap();
  }

  private IssueVisibilityCache(EWAHCompressedBitmap checked, EWAHCompressedBitmap invisible) {
    myChecked = checked;
    myInvisible = invisible;
  }

  public LongIterator getCheckedIterator() {
    return new EWAHWrappingIterator(myChecked.intIterator());
  }

  public LongIterator getInvisibleIterator() {
    return new EWAHWrappingIterator(myInvisible.intIterator());
  }

  /**
   * Both unions are new bitmaps, and trim releases their spare capacity. Example: checked {1,5}
   * merged with {5,9} gives {1,5,9}.
   */
  public IssueVisibilityCache merge(IssueVisibilityCache merged) {
    EWAHCompressedBitmap checked = myChecked.or(merged.myChecked);
    EWAHCompressedBitmap invisible = myInvisible.or(merged.myInvisible);
    checked.trim();
    invisible.trim();
    return new IssueVisibilityCache(checked, invisible);
  }

  private static class EWAHWrappingIterator extends FindingLongIterator {
    private final IntIterator myIt;
    private long myValue = -1;

    public EWAHWrappingIterator(IntIterator it) {
      myIt = it;
    }

    @Override
    protected long getNext() {
      // myValue stays -1 until findNext succeeds, so getNext before the first element throws.
      // Bitmap positions are never negative, so -1 cannot be a real id.
      if (myValue < 0)
        throw new NoSuchElementException();
      return myValue;
    }

    @Override
    protected boolean findNext() {
      if (!myIt.hasNext())
        return false;
      myValue = myIt.next();
      return true;
    }
  }

}
