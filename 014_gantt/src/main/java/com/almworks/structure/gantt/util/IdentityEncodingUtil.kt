/*
 * Builds length-limited resource ids and colon-joined baseline ids. encodeResourceId abbreviates
 * the encoded id to the limit, then uses findTruncatedSlashIndex and equalSubStrings to strip any
 * partial "&#47;" the cut left behind.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.resources.GanttResource
import org.apache.commons.lang3.StringUtils

/**
 * Length of the "..." suffix that abbreviate adds.
 */
const val ABBREVIATION_ADDITION_SIZE = 3
/**
 * Extra characters a slash gains as "&#47;".
 */
const val SLASH_REPLACEMENT_ADDITION_SIZE = 4

fun encodeResourceId(id: String, limit: Int): String {
    val encoded = GanttResource.encode(id)
    if (encoded.length <= limit) return encoded

    // Keeps the first limit - 3 characters plus "...", so the result is exactly limit long.
    val abbreviated = StringUtils.abbreviate(encoded, limit)

    val truncatedSlashIndex = findTruncatedSlashIndex(id, limit)
    // A cut slash can only start past this point: the "..." suffix plus a partial "&#47;" occupy
    // the tail of the abbreviated value.
    val smallestTruncatedPosition = limit - ABBREVIATION_ADDITION_SIZE - SLASH_REPLACEMENT_ADDITION_SIZE - 1
    // Example: id "abcd/ef" with limit 8 gives "abcd&...". Slash index 4 exceeds 0, only "&"
    // matches, and the result is "abcd...". The -1 floor keeps an id without slashes out.
    if (truncatedSlashIndex > maxOf(smallestTruncatedPosition, -1)) {
        // drop a partially cut "&#47;" left at the end of the abbreviated value
        for (i in SLASH_REPLACEMENT_ADDITION_SIZE + 1 downTo 1) {
            if (abbreviated.length >= truncatedSlashIndex + i) {
                if ("&#47;".equalSubStrings(0 until i, abbreviated, truncatedSlashIndex until truncatedSlashIndex + i)) {
                    return abbreviated.removeRange(truncatedSlashIndex, truncatedSlashIndex + i)
                }
            }
        }
    }
    return abbreviated
}

fun encodeBaselineId(baselineId: Long, ganttId: Long): String = "$baselineId:$ganttId"
/**
 * Inverse of encodeBaselineId: "5:12" yields [5, 12].
 */
fun parseBaselineId(encodedBaselineId: String): List<Long> = encodedBaselineId.split(":").map { it.toLong() }

private fun String.equalSubStrings(range: IntRange, other: String, otherRange: IntRange): Boolean {
    if (range.last - range.first != otherRange.last - otherRange.first || range.step != otherRange.step) {
        throw IllegalArgumentException("String ranges should be of the same size and step: ${range.last - range.first}:${range.step} != ${otherRange.last - otherRange.first}:${otherRange.step}")
    }

    val rangeIterator = range.iterator()
    val otherRangeIterator = otherRange.iterator()
    while (rangeIterator.hasNext() && otherRangeIterator.hasNext()) {
        if (get(rangeIterator.nextInt()) != other[otherRangeIterator.nextInt()]) {
            return false
        }
    }
    return true
}

/**
 * Tracks where each slash lands once earlier slashes grow by four each. Returns the last such
 * position not past limit - 3, or -1 if there is none.
 */
private fun findTruncatedSlashIndex(input: CharSequence, limit: Int): Int {
    var result = -1
    var replacements = 0
    for (i in input.indices) {
        if (input[i] == '/') {
            val candidate = i + replacements * SLASH_REPLACEMENT_ADDITION_SIZE
            if (candidate > limit - ABBREVIATION_ADDITION_SIZE) {
                return result
            }
            result = candidate
            ++replacements
        }
    }
    return result
}
