/*
 * Keeps a parsed value together with its source text; sameSource compares the two strings exactly.
 */
package com.almworks.structure.gantt.settings

data class ParsedValue<T>(val value: T, val sourceString: String) {
  fun sameSource(source: String) = source == sourceString
}
