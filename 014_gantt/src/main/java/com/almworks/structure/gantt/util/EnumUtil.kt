/*
 * Packs a set of PersistableEnum constants into a 64-bit mask keyed by rank, and unpacks such a
 * mask back into a set.
 */
package com.almworks.structure.gantt.util

import java.util.EnumSet

fun <T> EnumSet<T>.toBitVector(): Long where T : Enum<T>, T : PersistableEnum {
    return fold(0L) { accum, value ->
        when {
            // Ranks of 64 or more are dropped because they do not fit in the mask; e.g. ranks 0
            // and 3 give 9.
            value.rank < 64 -> accum or (1L shl value.rank)
            else -> accum
        }
    }
}

inline fun <reified T> Long.toEnumSet(): EnumSet<T> where T : Enum<T>, T : PersistableEnum {
    val result = EnumSet.noneOf(T::class.java)
    enumValues<T>().filter { it.rank < 64 && this and (1L shl it.rank) != 0L }.let(result::addAll)
    return result
}
