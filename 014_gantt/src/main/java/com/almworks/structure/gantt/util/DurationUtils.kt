/*
 * Time unit conversion factors; MILLIS_PER_HOUR works out to 3,600,000.
 */
package com.almworks.structure.gantt.util

const val SECONDS_PER_HOUR = 60L * 60L
const val SECONDS_PER_MINUTE = 60L
const val MILLIS_PER_SECOND = 1000L
const val MILLIS_PER_HOUR = SECONDS_PER_HOUR * MILLIS_PER_SECOND
