package com.almworks.structure.gantt.action.user.handler

import java.time.Duration
import java.time.temporal.ChronoUnit

/**
 * Ten years counted as 3650 fixed 24-hour days, so leap days are ignored.
 */
internal val YEAR_10: Duration = Duration.of(365 * 10L, ChronoUnit.DAYS)

private val YEAR_1: Duration = Duration.of(365L, ChronoUnit.DAYS)
