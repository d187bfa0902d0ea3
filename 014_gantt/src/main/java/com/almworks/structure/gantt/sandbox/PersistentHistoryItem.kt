/*
 * Wraps a history entry with a numeric ID and a timestamp for storage.
 */
package com.almworks.structure.gantt.sandbox

data class PersistentHistoryItem(val id: Int, val timestamp: Long, val item: HistoryItem)
