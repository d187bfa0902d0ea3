/*
 * Maps one row of the HISTORY_ITEM table through Active Objects: a history entry tied to a
 * sandbox. Each entry carries a type, optional redo and undo JSON, two restore item ids, the
 * acting user's key, a timestamp and an optional changes counter. The companion constants name the
 * columns used by the Accessor and Mutator annotations. Only redoJson, undoJson, userKey and
 * changesCounter have setters; the other values are read-only through this interface.
 */
package com.almworks.structure.gantt.storage.entity.sandbox

import net.java.ao.Accessor
import net.java.ao.Entity
import net.java.ao.Mutator
import net.java.ao.Preload
import net.java.ao.schema.Indexed
import net.java.ao.schema.NotNull
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table

@Preload
@Table(HistoryItemAO.TABLE)
interface HistoryItemAO : Entity {
    @get:Accessor(TYPE)
    @get:NotNull
    val type: Int

    /**
     * Indexed and required, so every entry belongs to exactly one sandbox and can be looked up by
     * it.
     */
    @get:Accessor(SANDBOX_ID)
    @get:NotNull
    @get:Indexed
    val sandboxId: Long

    /**
     * Unlimited length, because whole JSON payloads are stored here; null when absent.
     */
    @get:Accessor(REDO)
    @get:StringLength(StringLength.UNLIMITED)
    @set:Mutator(REDO)
    var redoJson: String?

    @get:Accessor(UNDO)
    @get:StringLength(StringLength.UNLIMITED)
    @set:Mutator(UNDO)
    var undoJson: String?

    @get:Accessor(RESTORE_PREVIOUS_ITEM_ID)
    val restorePreviousItemId: Int

    @get:Accessor(RESTORE_ITEM_ID)
    val restoreItemId: Int

    /**
     * Capped at 190 characters and required.
     */
    @get:Accessor(USER_KEY)
    @get:StringLength(190)
    @get:NotNull
    @set:Mutator(USER_KEY)
    var userKey: String

    /**
     * Indexed, so entries can be ordered or filtered by time.
     */
    @get:Accessor(TIMESTAMP)
    @get:NotNull
    @get:Indexed
    val timestamp: Long

    /**
     * Nullable, unlike the ids and timestamp above.
     */
    @get:Accessor(CHANGES_COUNTER)
    @set:Mutator(CHANGES_COUNTER)
    var changesCounter: Int?

    companion object {
        const val TABLE = "HISTORY_ITEM"
        const val SANDBOX_ID = "C_SANDBOX_ID"
        const val REDO = "C_REDO"
        const val UNDO = "C_UNDO"
        const val TYPE = "C_TYPE"
        const val RESTORE_PREVIOUS_ITEM_ID = "C_RESTORE_PREVIOUS_ITEM_ID"
        const val RESTORE_ITEM_ID = "C_RESTORE_ITEM_ID"
        const val USER_KEY = "C_USER_KEY"
        const val TIMESTAMP = "C_TIMESTAMP"
        const val CHANGES_COUNTER = "C_CHANGES_COUNTER"
    }
}
