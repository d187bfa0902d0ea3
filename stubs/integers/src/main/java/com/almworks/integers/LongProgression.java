// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** The list start, start + step, ... of count values. */
public class LongProgression extends AbstractLongList {
  private final long myStart;
  private final long myStep;
  private final int myCount;

  public LongProgression(long start, long step, int count) {
    myStart = start;
    myStep = step;
    myCount = Math.max(count, 0);
  }

  public static LongProgression arithmetic(long start, int count) {
    return new LongProgression(start, 1, count);
  }

  @Override
  public int size() {
    return myCount;
  }

  @Override
  public long get(int index) {
    if (index < 0 || index >= myCount) throw new IndexOutOfBoundsException(index + " " + myCount);
    return myStart + myStep * index;
  }
}
