/*
 * Matches every row: all given rows are copied into the first list and the second list is empty,
 * whatever the user.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.LongSizedIterable
import com.atlassian.jira.user.ApplicationUser

class MatchAllQuery : SliceQuery<ApplicationUser> {
    override fun match(rows: LongSizedIterable, user: ApplicationUser?): Pair<LongList, LongList> = Pair(LongArray.copy(rows), LongList.EMPTY)
}
