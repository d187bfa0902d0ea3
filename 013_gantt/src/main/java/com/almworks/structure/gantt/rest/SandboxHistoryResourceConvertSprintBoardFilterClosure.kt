/*
 * Filter for rendering history changes that returns false only for bar attribute changes on the
 * board id field, which hides them, and returns true for every other change.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.BarAttributeFieldToUpdate
import com.almworks.structure.gantt.action.data.BarAttributesAOChange

internal object SandboxHistoryResourceConvertSprintBoardFilterClosure : (AttributeChange) -> Boolean {
    override fun invoke(it: AttributeChange): Boolean {
        val boardField = BarAttributeFieldToUpdate.RapidViewIdField
        return if (it is BarAttributesAOChange<*>) {
            it.fieldToUpdate != boardField
        } else true
    }

}
