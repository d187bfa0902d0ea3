/*
 * Holds persistable enum flags as a read-only Set backed by an EnumSet. Every change (plus, minus,
 * toggle, with) copies the set into a new instance, so existing values are not mutated, and
 * toBitVector packs the flags into a Long.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.util.PersistableEnum
import com.almworks.structure.gantt.util.toBitVector
import java.util.EnumSet

data class AttributeFlags<T>(
        private val flags: EnumSet<T>
) : Set<T> where T : Enum<T>, T : PersistableEnum {

    companion object {
        /**
         * T is reified because EnumSet.noneOf needs the enum class, so an empty input still gives
         * a correctly typed empty set.
         */
        inline fun <reified T> of(flags: Set<T>): AttributeFlags<T> where T: Enum<T>, T: PersistableEnum = AttributeFlags(EnumSet.noneOf(T::class.java).apply {
            addAll(flags)
        })

        inline fun <reified T> of(vararg flags: T): AttributeFlags<T> where T: Enum<T>, T: PersistableEnum =
                AttributeFlags(EnumSet.noneOf(T::class.java).apply {
                    addAll(flags)
                })
    }

    fun toBitVector(): Long = flags.toBitVector()

    fun with(other: AttributeFlags<T>): AttributeFlags<T> {
        // EnumSet.copyOf on a plain collection throws when that collection is empty, so an empty
        // union returns this instead.
        if (isEmpty() && other.isEmpty()) {
            return this
        }
        return AttributeFlags(EnumSet.copyOf(flags + other.flags))
    }

    operator fun plus(flag: T): AttributeFlags<T> {
        val flags = EnumSet.copyOf(flags).apply { add(flag) }
        return AttributeFlags(flags)
    }

    operator fun minus(flag: T): AttributeFlags<T> {
        val flags = EnumSet.copyOf(flags).apply { remove(flag) }
        return AttributeFlags(flags)
    }

    /**
     * For example, toggle(F, false) returns a copy without F, even if F was already absent.
     */
    fun toggle(flag: T, value: Boolean): AttributeFlags<T> = if (value) plus(flag) else minus(flag)

    override val size: Int
        get() = flags.size

    override fun contains(element: T): Boolean = flags.contains(element)

    override fun containsAll(elements: Collection<T>): Boolean = flags.containsAll(elements)

    override fun isEmpty(): Boolean = flags.isEmpty()

    override fun iterator(): Iterator<T> = flags.iterator()
}
