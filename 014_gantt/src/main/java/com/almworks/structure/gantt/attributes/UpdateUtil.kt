/*
 * Accepts a duration update only if its whole seconds are zero or more and below 2^35.
 */
package com.almworks.structure.gantt.attributes

import java.time.Duration

const val MAX_DURATION_UPDATE_SECONDS = 32 * 1024 * 1024 * 1024L

fun isValidDuration(newValue: Duration): Boolean {
  return 0 <= newValue.seconds && newValue.seconds < MAX_DURATION_UPDATE_SECONDS
}
