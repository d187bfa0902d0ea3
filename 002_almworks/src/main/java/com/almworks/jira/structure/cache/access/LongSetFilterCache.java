/*
 * Immutable snapshot of which ids have been checked for visibility and which were found invisible,
 * held as two EWAH compressed bitmaps with each id as a bit index. merge and exclude build new
 * instances with bitwise or and andNot, or return this when nothing would change, so a shared
 * instance is never modified. The iterators give the bits back as ascending long values, which
 * CachedMatcher depends on.
 */
package com.almworks.jira.structure.cache.access;

import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.structure.commons.util.CommonUtil;
import com.googlecode.javaewah.EWAHCompressedBitmap;
import com.googlecode.javaewah.IntIterator;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * A set of long values with "checked" and "invisible" flags
 * checked: whether this element is validated for visibility
 * invisible: whether this element is invisible, and should be checked only if "checked" flag is set
 */
@Immutable
public class LongSetFilterCache {
  private final EWAHCompressedBitmap myChecked;
  private final EWAHCompressedBitmap myInvisible;

  public LongSetFilterCache(LongList checkedSorted, LongList invisibleSorted) {
    assert checkedSorted.isSorted() : checkedSorted;
    assert invisibleSorted.isSorted() : invisibleSorted;

    // Ids become bit positions via CommonUtil.toInt; EWAH bitmaps take bits in ascending order,
    // hence the sorted assertions.
    myChecked = collectBitmap(checkedSorted);
    // trim drops spare buffer space, since the bitmap is never changed after construction.
    myChecked.trim();

    myInvisible = collectBitmap(invisibleSorted);
    myInvisible.trim();
  }

  public LongSetFilterCache() {
    myChecked = new EWAHCompressedBitmap();
    myInvisible = new EWAHCompressedBitmap();
  }

  private LongSetFilterCache(EWAHCompressedBitmap checked, EWAHCompressedBitmap invisible) {
    checked.trim();
    invisible.trim();
    myChecked = checked;
    myInvisible = invisible;
  }

  public LongIterator getCheckedIterator() {
    return new EWAHWrappingIterator(myChecked.intIterator());
  }

  public LongIterator getInvisibleIterator() {
    return new EWAHWrappingIterator(myInvisible.intIterator());
  }

  public LongSetFilterCache merge(LongSetFilterCache merged) {
    EWAHCompressedBitmap checked = myChecked.or(merged.myChecked);
    EWAHCompressedBitmap invisible = myInvisible.or(merged.myInvisible);
    return new LongSetFilterCache(checked, invisible);
  }

  public LongSetFilterCache exclude(LongList excludedSorted) {
    if (excludedSorted.isEmpty()) {
      return this;
    }

    EWAHCompressedBitmap excluded = collectBitmap(excludedSorted);
    // Invisible bits are read only for checked ids, so when no excluded id is checked the result
    // would behave the same, and this is returned.
    if (!myChecked.intersects(excluded)) {
      return this;
    }

    EWAHCompressedBitmap checked = myChecked.andNot(excluded);
    EWAHCompressedBitmap invisible = myInvisible.andNot(excluded);
    return new LongSetFilterCache(checked, invisible);
  }

  @NotNull
  private static EWAHCompressedBitmap collectBitmap(LongList idsSorted) {
    EWAHCompressedBitmap set = new EWAHCompressedBitmap(idsSorted.size());
    for (LongIterator ii : idsSorted)
      set.set(CommonUtil.toInt(ii.value()));
    return set;
  }

  private static class EWAHWrappingIterator extends LongFindingIterator {
    private final IntIterator myIt;

    public EWAHWrappingIterator(IntIterator it) {
      myIt = it;
    }

    protected boolean findNext() {
      if (!myIt.hasNext())
        return false;
      // Widens each int bit index back to a long id.
      myNext =(long) myIt.next();
      return true;
    }
  }
}
