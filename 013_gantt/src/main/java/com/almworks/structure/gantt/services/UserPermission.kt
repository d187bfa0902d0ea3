/*
 * Lists per-user capabilities and packs a set of them into an int bitmask.
 */
package com.almworks.structure.gantt.services

import java.util.EnumSet

enum class UserPermission {
    CAN_MERGE_SANDBOX,

    CAN_USE_STRUCTURE,
    CAN_CREATE_SHARED_OBJECTS;

    /**
     * Bits follow declaration order: merge is 1, use structure 2, shared objects 4, so merge plus
     * shared objects encodes as 5.
     */
    val bitValue: Int = 1 shl ordinal
    companion object {
        fun toBitVector(permissions: EnumSet<UserPermission>): Int =
            permissions.map(UserPermission::bitValue).fold(0, Int::or)

        @JvmStatic fun empty() : EnumSet<UserPermission> =
            EnumSet.noneOf(UserPermission::class.java)
    }
}
