/*
 * Stores one history tree row per sandbox in SANDBOX_TREE, keyed directly by the sandbox id rather
 * than by a generated id. The row holds the serialized tree text, a version number, the current
 * item id and an optional current changes counter, and each of these has a setter.
 */
package com.almworks.structure.gantt.storage.entity.sandbox

import net.java.ao.Accessor
import net.java.ao.Mutator
import net.java.ao.Preload
import net.java.ao.RawEntity
import net.java.ao.schema.NotNull
import net.java.ao.schema.PrimaryKey
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table

@Preload
@Table(HistoryTreeAO.TABLE)
interface HistoryTreeAO : RawEntity<Long> {
    /**
     * The sandbox id is itself the primary key, so a sandbox can have at most one tree row.
     */
    @get:PrimaryKey(SANDBOX_ID)
    @get:NotNull
    val sandboxId: Long

    @get:Accessor(VERSION)
    @set:Mutator(VERSION)
    @get:NotNull
    var version: Int

    @get:Accessor(CURRENT_ITEM_ID)
    @set:Mutator(CURRENT_ITEM_ID)
    @get:NotNull
    var currentItemId: Int

    /**
     * The only nullable column in this entity.
     */
    @get:Accessor(CURRENT_CHANGES_COUNTER)
    @set:Mutator(CURRENT_CHANGES_COUNTER)
    var currentChangesCounter: Int?

    @get:Accessor(TREE)
    @set:Mutator(TREE)
    @get:StringLength(StringLength.UNLIMITED)
    @get:NotNull
    var tree: String

    companion object {
        const val TABLE = "SANDBOX_TREE"
        const val TREE = "C_TREE"
        const val SANDBOX_ID = "C_SANDBOX_ID"
        const val VERSION = "C_VERSION"
        const val CURRENT_ITEM_ID = "C_CURRENT_ITEM_ID"
        const val CURRENT_CHANGES_COUNTER = "C_CURRENT_CHANGES_COUNTER"
    }
}
