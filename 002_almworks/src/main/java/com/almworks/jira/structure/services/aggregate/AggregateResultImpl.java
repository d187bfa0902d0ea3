/*
 * Holds computed aggregate values per issue id, each as an array with one slot per aggregate.
 * setAggregates numbers the aggregates 0..n-1 in iteration order and clears all values, so it must
 * run before putValue; putValue creates an issue's array on first write and ignores aggregates
 * that were not registered. Reads go through the same lock as writes, and Marker values stored in
 * a slot are returned as null.
 */
package com.almworks.jira.structure.services.aggregate;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.AggregateResult;
import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class AggregateResultImpl implements AggregateResult {
  /**
   * NULL lets a stored null be told apart from an empty slot, and ERROR records a failed value;
   * getValue returns null for both.
   */
  protected static enum Marker {
    NULL,
    ERROR;

    public static Object wrap(Object obj) {
      return obj == null ? NULL : obj;
    }

    public static Object unwrap(Object obj) {
      return obj instanceof Marker ? null : obj; // both null and ERROR are returned as null value
    }
  }

  /**
   * Issue id to slot array; an issue appears here once any of its values has been written.
   */
  protected final Map<Long, Object[]> myValues = new HashMap<Long, Object[]>();
  /**
   * Aggregate to slot index, kept in insertion order so indices follow the order passed to
   * setAggregates.
   */
  protected final Map<Aggregate, Integer> myIndices = new LinkedHashMap<Aggregate, Integer>();

  @Override
  public <T> T getValue(Issue issue, Aggregate<T> aggregate) {
    return (issue == null) ? null : this.<T>getValue(issue.getId(), aggregate);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T> T getValue(Long issue, Aggregate<T> aggregate) {
    if (issue == null || issue <= 0) return null;
    Object[] values = myValues.get(issue);
    if (values == null) return null;
    Integer index = myIndices.get(aggregate);
    if (index == null || index < 0) return null;
    return (T) Marker.unwrap(values[index]);
  }

  public boolean hasIssue(Issue issue) {
    return issue != null && hasIssue(issue.getId());
  }

  public synchronized boolean hasIssue(Long issue) {
    return issue != null && issue > 0 && myValues.containsKey(issue);
  }

  public synchronized int getIssueCount() {
    return myValues.size();
  }

  @NotNull
  public synchronized LongArray getIssues() {
    return LongArray.create(myValues.keySet());
  }

  public synchronized boolean hasAggregate(Aggregate<?> aggregate) {
    return myIndices.containsKey(aggregate);
  }

  @NotNull
  public synchronized Set<Aggregate> getAggregates() {
    return new HashSet<Aggregate>(myIndices.keySet());
  }

  /**
   * Drops values but keeps the aggregate indices, so the result can be refilled for the same
   * aggregates.
   */
  synchronized void clear() {
    myValues.clear();
  }

  synchronized void setAggregates(Collection<? extends Aggregate> aggregates) {
    myValues.clear();
    myIndices.clear();
    int index = 0;
    for (Aggregate aggregate : aggregates) {
      myIndices.put(aggregate, index++);
    }
  }

  synchronized void putValue(Long issue, Aggregate aggregate, Object value) {
    Integer index = myIndices.get(aggregate);
    if (index == null) return;
    Object[] values = myValues.get(issue);
    if (values == null) {
      // Arrays are sized to the aggregate count when first created, so every registered index
      // fits.
      values = new Object[myIndices.size()];
      myValues.put(issue, values);
    }
    values[index] = value;
  }
}
