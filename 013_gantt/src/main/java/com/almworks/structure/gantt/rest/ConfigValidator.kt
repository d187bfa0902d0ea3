package com.almworks.structure.gantt.rest

private const val MIN_STORY_POINTS_RATIO: Double = 0.001
private const val CUSTOM_COLOR_APPEARANCE: Int = -1
private const val MAX_DEFAULT_ESTIMATE_HOURS: Long = 10000

/**
 * Matches six hex digits with an optional leading '#', e.g. "#1A2b3C" or "1a2b3c"; three-digit
 * shorthand is rejected.
 */
internal val CUSTOM_COLOR_REGEX = "^#?[0-9A-Fa-f]{6}$".toRegex()
