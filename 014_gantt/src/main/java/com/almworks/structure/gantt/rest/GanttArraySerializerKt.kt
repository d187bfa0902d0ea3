/*
 * Holds the constants that GanttArraySerializer shares: the leading type marker that tells hidden
 * bars (0) from visible ones (1), and the single-bit flags that make up a bar's flag integer.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.commons.agile.Sprint

internal const val TYPE_HIDDEN = 0
internal const val TYPE_BAR = 1

/**
 * Each flag is its own power of two, from bit 0 to bit 11 (IS_IN_BACKLOG = 2048), so the flags
 * combine with OR and never overlap.
 */
internal const val DEFAULT_ESTIMATE_USED = 1 shl 0
internal const val USE_MANUAL_START = 1 shl 1
internal const val USE_MANUAL_FINISH = 1 shl 2
internal const val USE_DEADLINE = 1 shl 3
internal const val HAS_RESOURCE_ERROR = 1 shl 4
internal const val USE_SPRINT = 1 shl 5
internal const val USE_RESOLUTION = 1 shl 6
internal const val IS_RESOLVED = 1 shl 7
internal const val HAS_CHANGEABLE_TYPE = 1 shl 8
internal const val IS_TIME_TRACKING_VALUE_USED = 1 shl 9
internal const val IS_MILESTONE_AT_SAME_DAY_START = 1 shl 10
internal const val IS_IN_BACKLOG = 1 shl 11

/**
 * The when has no else branch, so adding a sprint state breaks compilation until it gets a code.
 */
internal fun Sprint.State.code(): Int =
  when(this) {
    Sprint.State.ACTIVE -> 0
    Sprint.State.FUTURE -> 1
    Sprint.State.CLOSED -> 2
  }
