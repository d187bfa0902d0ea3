/*
 * Models a leveling delay change for one row as one of three cases, each tied to an AOChangeType.
 * Update carries a delay, while Clear and Discard fix value to null, and the companion function of
 * rebuilds the matching case from its parts.
 */
package com.almworks.structure.gantt.action.data

sealed class LevelingDelayAOChange(val type: AOChangeType): BarAttributeChange {
    abstract val value: Long?

    data class Clear(override val rowId: Long): LevelingDelayAOChange(AOChangeType.CLEAR) {
        override val value: Long? = null
    }
    data class Update(override val rowId: Long, override val value: Long): LevelingDelayAOChange(AOChangeType.UPDATE)
    data class Discard(override val rowId: Long): LevelingDelayAOChange(AOChangeType.DISCARD) {
        override val value: Long? = null
    }

    companion object {
        fun of(type: AOChangeType, rowId: Long, value: Long?): LevelingDelayAOChange = when(type) {
            // An UPDATE paired with a null value throws NullPointerException here.
            AOChangeType.UPDATE -> Update(rowId, value!!)
            AOChangeType.DISCARD -> Discard(rowId)
            AOChangeType.CLEAR -> Clear(rowId)
        }
    }
}
