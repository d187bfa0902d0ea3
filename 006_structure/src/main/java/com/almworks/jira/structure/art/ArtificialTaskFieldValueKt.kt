/*
 * Decides whether a field value counts as empty, exhaustively over every subtype.
 */
@file:JvmName("ArtificialTaskFieldValueKt")

package com.almworks.jira.structure.art

/**
 * Strings and text are blank when whitespace-only, durations when they convert to 0, long lists
 * when empty; every other subtype is never blank.
 */
fun ArtificialTaskFieldValue.isBlank(): Boolean =
    when (this) {
        is StringValue -> value.isBlank()
        is LongValue -> false
        is DoubleValue -> false
        is TextValue -> value.isBlank()
        is UserValue -> false
        is DateValue -> false
        is DateTimeValue -> false
        is DurationValue -> value.toLong() == 0L
        is LongListValue -> value.isEmpty()
        is StringListValue -> false
    }
