package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.resources.GanttResource
import org.apache.commons.lang3.StringUtils

/**
 * Returns the encoded id unchanged when it fits; otherwise abbreviates it to exactly limit chars
 * ending in the ellipsis, never leaving a partial slash replacement before it.
 */
fun encodeResourceId(id: String, limit: Int): String {
    val encoded = GanttResource.encode(id)
    if (encoded.length <= limit) return encoded
    // StringUtils.abbreviate throws IllegalArgumentException when limit is below 4.
    val truncated = StringUtils.abbreviate(encoded, limit)
    val slashIndex: Int = findTruncatedSlashIndex(id, limit)
    // A slash at or before this index keeps its whole SLASH_REPLACEMENT ahead of the three-char
    // ellipsis.
    val earlySlashThreshold = limit - ABBREVIATION_ADDITION_SIZE - SLASH_REPLACEMENT.length
    // Max with -1 makes "no slash" (-1) return the plain abbreviation even when the threshold is
    // negative.
    if (slashIndex <= Math.max(earlySlashThreshold, -1)) return truncated
    // Cut out the slash replacement (or the part of it that survived abbreviation) at the last slash before the cut
    for (limitReduction in SLASH_REPLACEMENT.length downTo 1) {
        if (truncated.length >= slashIndex + limitReduction &&
            equalSubStrings(SLASH_REPLACEMENT, 0 until limitReduction, truncated, slashIndex until slashIndex + limitReduction)
        ) {
            // Dropping the fragment leaves the result shorter than limit.
            return truncated.removeRange(slashIndex, slashIndex + limitReduction)
        }
    }
    return truncated
}

private fun equalSubStrings(left: String, leftRange: IntRange, right: String, rightRange: IntRange): Boolean {
    // Ranges must have equal length and step so zip pairs every character.
    require(leftRange.last - leftRange.first == rightRange.last - rightRange.first && leftRange.step == rightRange.step) {
        "String ranges should be of the same size and step: " +
                "${leftRange.last - leftRange.first}:${leftRange.step} != " +
                "${rightRange.last - rightRange.first}:${rightRange.step}"
    }
    return leftRange.zip(rightRange).all { (lc, rc) -> left[lc] == right[rc] }
}

/**
 * Finds the position, in the string with all slashes replaced by [SLASH_REPLACEMENT],
 * of the last slash that still lies before the abbreviation cut for the given limit.
 *
 * Returns -1 if there is no such slash.
 */
private fun findTruncatedSlashIndex(input: CharSequence, limit: Int): Int {
    var charsAdded = 0
    var truncatedSlashIndex = -1
    for (i in input.indices) {
        if (input[i] == '/') {
            // Each earlier slash grew by four chars, e.g. in "a/b/c" the second slash lands at 3 +
            // 1*4 = 7.
            val slashIndex = i + charsAdded * SLASH_REPLACEMENT_ADDITION_SIZE
            // Past limit - 3 the slash would sit inside or after the ellipsis.
            if (slashIndex > limit - ABBREVIATION_ADDITION_SIZE) {
                // This and all later slashes fall past the cut.
                break
            } else {
                truncatedSlashIndex = slashIndex
            }
            charsAdded++
        }
    }
    return truncatedSlashIndex
}

private const val SLASH_REPLACEMENT = "&#47;"

const val ABBREVIATION_ADDITION_SIZE = 3

const val SLASH_REPLACEMENT_ADDITION_SIZE = 4
