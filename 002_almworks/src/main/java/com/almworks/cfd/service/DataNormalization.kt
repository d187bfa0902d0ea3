/*
 * Fills in missing appeared, started and completed timestamps from one another based on the
 * issue's state. It then drops any date that is not strictly before a later-stage date.
 */
package com.almworks.cfd.service

import com.almworks.cfd.service.IssueState.*

internal fun normalizeDates(appeared: Long?, workStarted: Long?, completed: Long?, state: IssueState): Triple<Long?, Long?, Long?> {
    // Falls back to later-stage dates, so an issue with only a completion time still gets an
    // appeared date.
    val normalAppeared = appeared ?: workStarted ?: completed
    return when (state) {
        TODO -> {
            Triple(normalAppeared, null, null)
        }
        IN_PROGRESS -> {
            val normalWorkStarted = workStarted ?: appeared ?: completed
            // An appeared date at or after the start is dropped; e.g. appeared 5 and started 3
            // yields (null, 3, null).
            val normalAppearedDate = if (normalWorkStarted != null && normalAppeared != null && normalWorkStarted <= normalAppeared) {
                null
            } else {
                normalAppeared
            }
            Triple(normalAppearedDate, normalWorkStarted, null)
        }
        DONE -> {
            val normalCompleted = completed ?: workStarted ?: appeared

            var (normalAppeared1, normalWorkStarted) = Pair(normalAppeared, workStarted)

            if (normalCompleted != null && normalAppeared1 != null) {
                if (normalCompleted <= normalAppeared1) {
                    normalAppeared1 = null
                }
            }

            if (normalWorkStarted != null && normalAppeared1 != null) {
                if (normalWorkStarted <= normalAppeared1) {
                    normalWorkStarted = null
                }
            }

            // A start at or after completion is dropped, so started 9 and completed 9 leaves only
            // appeared and completion.
            if (normalWorkStarted != null && normalCompleted != null) {
                if (normalWorkStarted >= normalCompleted) {
                    normalWorkStarted = null
                }
            }

            Triple(normalAppeared1, normalWorkStarted, normalCompleted)
        }
    }
}
