/*
 * Models one pending change to a row's bar attribute field as an update, a clear or a discard,
 * each tagged with its AOChangeType. Callers build them through of, which picks the subclass that
 * matches the given type.
 */
package com.almworks.structure.gantt.action.data

sealed class BarAttributesAOChange<T>(val type: AOChangeType) : BarAttributeChange {
    abstract val fieldToUpdate: BarAttributeFieldToUpdate<T>
    abstract val value: T?

    data class Clear<T>(override val rowId: Long, override val fieldToUpdate: BarAttributeFieldToUpdate<T>, override val value: T? = null) : BarAttributesAOChange<T>(AOChangeType.CLEAR)
    data class Discard<T>(override val rowId: Long, override val fieldToUpdate: BarAttributeFieldToUpdate<T>) : BarAttributesAOChange<T>(AOChangeType.DISCARD) {
        // Discard carries no value, and the private setter keeps it null after construction.
        override var value: T? = null
            private set
    }
    data class Update<T>(override val rowId: Long, override val fieldToUpdate: BarAttributeFieldToUpdate<T>, override val value: T) : BarAttributesAOChange<T>(AOChangeType.UPDATE)

    companion object {
        fun <T> of(type: AOChangeType, rowId: Long, field: BarAttributeFieldToUpdate<T>, value: T?): BarAttributesAOChange<T> {
            return when (type) {
                // UPDATE needs a non-null value, and a null one throws NullPointerException here.
                // The other branches ignore value, so of(CLEAR, 5, f, "x") gives a Clear whose
                // value is null.
                AOChangeType.UPDATE -> Update(rowId, field, value!!)
                AOChangeType.DISCARD -> Discard(rowId, field)
                AOChangeType.CLEAR -> Clear(rowId, field)
            }
        }
    }
}
