/*
 * Holds count changes ordered by time; last and lastTimePoint are null when empty.
 */
package com.almworks.cfd.service

import java.util.NavigableMap

interface DiffSeries {
    val data: NavigableMap<Long, Int>

    val last: Map.Entry<Long, Int>?
        get() = data.lastEntry()

    val lastTimePoint: Long?
        get() = last?.key
}
