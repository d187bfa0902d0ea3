/*
 * Reads, adds and removes long ids in per-RecentEntityType recent lists.
 */
package com.almworks.structure.gantt.settings

interface RecentIdManager {
    fun getRecent(type: RecentEntityType): LongArray
    fun makeRecent(id: Long, type: RecentEntityType)
    fun removeRecent(id: Long, type: RecentEntityType)
}
