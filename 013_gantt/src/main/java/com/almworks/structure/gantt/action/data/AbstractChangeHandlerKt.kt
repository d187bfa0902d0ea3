/*
 * Builds the undo change for a bar or resource attribute change, keeping the same target and field
 * and picking the change type from the old values.
 */
@file:JvmName("AbstractChangeHandlerKt")

package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.action.data.AOChangeType.CLEAR
import com.almworks.structure.gantt.action.data.AOChangeType.DISCARD
import com.almworks.structure.gantt.action.data.AOChangeType.UPDATE

fun <T> BarAttributesAOChange<T>.reverse(oldValue: T?, oldFlagValue: Boolean?, sandbox: Boolean): BarAttributesAOChange<T> {
    // With no old value, a sandbox whose old flag was false gives DISCARD, and any other case,
    // such as a null or true flag, gives CLEAR. Any old value gives UPDATE.
    val changeType = when {
        oldValue == null && oldFlagValue == false && sandbox -> DISCARD
        oldValue == null -> CLEAR
        else -> UPDATE
    }
    return BarAttributesAOChange.of(changeType, this.rowId, this.fieldToUpdate, oldValue)
}

fun <T> ResourceAttributeAOChange<T>.reverse(oldValue: T?, oldFlagValue: Boolean?, sandbox: Boolean): ResourceAttributeAOChange<T> {
    val changeType = when {
        oldValue == null && oldFlagValue == false && sandbox -> DISCARD
        oldValue == null -> CLEAR
        else -> UPDATE
    }
    return ResourceAttributeAOChange.of(changeType, this.resourceItemId, this.fieldToUpdate, oldValue)
}
