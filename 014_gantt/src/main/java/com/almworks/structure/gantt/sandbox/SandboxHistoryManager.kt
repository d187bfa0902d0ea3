/*
 * Manages per-sandbox history: creating it, reading single items or pages of items, and appending
 * new entries.
 */
package com.almworks.structure.gantt.sandbox

interface SandboxHistoryManager {

    /**
     * Creates the history for the sandbox with the given ID.
     */
    fun create(sandboxId: Long, userKey: String)

    fun changeCounter(sandboxId: Long, userKey: String): Int
    /**
     * Returns a full History snapshot instead of a single item.
     */
    fun getOrCreate(sandboxId: Long, userKey: String): History
    fun getItem(sandboxId: Long, id: Int): PersistentHistoryItem
    /**
     * offsetTimestamp is nullable, so a page can be requested without an offset.
     */
    fun getItems(sandboxId: Long, limit: Int, offsetTimestamp: Long?): List<PersistentHistoryItem>
    fun append(sandboxId: Long, item: HistoryItem): Boolean
}
