/*
 * Declares a query that takes rows and an optional user and returns two row lists.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongList
import com.almworks.integers.LongSizedIterable

interface SliceQuery<User> {
    fun match(rows: LongSizedIterable, user: User?): Pair<LongList, LongList>
}
