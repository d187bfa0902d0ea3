/*
 * Holds a sandbox's history: the current item ID, an update counter and the persisted items.
 */
package com.almworks.structure.gantt.sandbox

data class History(val sandboxId: Long, val currentItemId: Int, val updateCounter: Int,
                   val items: List<PersistentHistoryItem>)
