/*
 * Creates one weighed range from a start, a finish and a weight, so a merger can emit pieces of
 * its own range type.
 */
package com.almworks.structure.gantt.calendar.weighed;

@FunctionalInterface
interface RangeFactory<T extends Comparable<? super T>> {
  WeighedRange<T> create(T start, T finish, int weight);
}
