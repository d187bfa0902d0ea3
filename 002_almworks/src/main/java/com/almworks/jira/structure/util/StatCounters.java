/*
 * Keeps one counter per constant of an enum in an array indexed by ordinal. Concurrent increments
 * to the same counter are not lost. getStats copies all counters into a map ordered by
 * declaration.
 */
package com.almworks.jira.structure.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StatCounters<E extends Enum<E>> {
  private final Class<E> myCategoryClass;
  private final AtomicInteger[] myStats;

  public StatCounters(Class<E> categoryClass) {
    myCategoryClass = categoryClass;
    myStats = initializeStats(myCategoryClass.getEnumConstants().length);
  }

  private static AtomicInteger[] initializeStats(int length) {
    AtomicInteger[] r = new AtomicInteger[length];
    for (int i = 0; i < r.length; i++)
      r[i] = new AtomicInteger();
    return r;
  }

  public void count(E stat) {
    count(stat, 1);
  }

  /**
   * The count may be negative. The sum wraps around on int overflow, as AtomicInteger addition
   * does.
   */
  public void count(E stat, int count) {
    myStats[stat.ordinal()].addAndGet(count);
  }

  public int getStat(E stat) {
    return myStats[stat.ordinal()].get();
  }

  /**
   * Enum constants compare by declaration order, so the map follows it. Each counter is read
   * separately, so the map is not a single consistent snapshot under concurrent updates.
   */
  public Map<E, Integer> getStats() {
    final TreeMap<E, Integer> r = new TreeMap<E, Integer>();
    for (E stat : myCategoryClass.getEnumConstants())
      r.put(stat, myStats[stat.ordinal()].get());
    return r;
  }
}
