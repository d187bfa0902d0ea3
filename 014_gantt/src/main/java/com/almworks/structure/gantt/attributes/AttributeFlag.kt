/*
 * Decodes a stored Long bit vector into a set of enum constants, where each constant's rank gives
 * its bit position; null decodes to no flags.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.util.PersistableEnum
import java.util.EnumSet

fun barAttributeFlagsFromBitVector(value: Long?): AttributeFlags<ClearAttributeFlag> =
        fromBitVector(value)

inline fun <reified T> fromBitVector(value: Long?): AttributeFlags<T>
        where T : Enum<T>, T : PersistableEnum {
    val attributeFlags = value ?: 0L
    return AttributeFlags(EnumSet.noneOf(T::class.java).also {
        // Ranks of 64 or more are skipped because such shifts can't map to a bit. Example: value 5
        // sets bits 0 and 2, so the constants with rank 0 and 2 are selected.
        it.addAll(enumValues<T>().filter { attr -> attr.rank < Long.SIZE_BITS && attributeFlags and (1L shl attr.rank) > 0L })
    })
}

inline fun <reified T> emptyAttributeFlags(): AttributeFlags<T>
        where T : Enum<T>, T : PersistableEnum =
        AttributeFlags(EnumSet.noneOf(T::class.java))
