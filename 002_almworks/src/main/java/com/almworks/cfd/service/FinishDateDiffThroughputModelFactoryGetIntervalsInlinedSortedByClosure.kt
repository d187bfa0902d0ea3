/*
 * Comparator ordering stories by completion time, earliest first; compareValues places stories
 * without one before all others.
 */
package com.almworks.cfd.service

import java.util.Comparator

class FinishDateDiffThroughputModelFactoryGetIntervalsInlinedSortedByClosure : Comparator<Story> {
  override fun compare(o1: Story, o2: Story): Int = compareValues(o1.whenCompleted, o2.whenCompleted)
}
