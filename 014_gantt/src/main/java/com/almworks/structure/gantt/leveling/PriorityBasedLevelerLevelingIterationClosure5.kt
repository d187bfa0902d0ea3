/*
 * Returns the smaller of two longs, as a stateless singleton function.
 */
package com.almworks.structure.gantt.leveling

import kotlin.math.min

internal object PriorityBasedLevelerLevelingIterationClosure5 : (Long, Long) -> Long {
  override fun invoke(x: Long, y: Long) = min(x, y)
}
