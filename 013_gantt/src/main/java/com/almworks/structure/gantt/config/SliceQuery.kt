/*
 * Splits rows into a pair of row-id lists; the user may be null.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongList
import com.almworks.integers.LongSizedIterable
import com.atlassian.jira.user.ApplicationUser

interface SliceQuery {
    fun match(rows: LongSizedIterable, user: ApplicationUser?): Pair<LongList, LongList>
}
