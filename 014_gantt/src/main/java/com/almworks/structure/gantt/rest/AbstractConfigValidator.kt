package com.almworks.structure.gantt.rest

import kotlin.text.Regex

private const val MAX_DEFAULT_ESTIMATE_HOURS = 10000L
private const val MIN_STORY_POINTS_RATIO = 0.001
private const val CUSTOM_COLOR_APPEARANCE = -1
/**
 * Accepts exactly six hex digits with an optional leading hash, e.g. "#1a2B3c" or "1a2B3c".
 */
private val CUSTOM_COLOR_REGEX = Regex("^#?[0-9A-Fa-f]{6}$")
