/*
 * Records a request to discard all sandbox values of one bar, using the same message keys as the
 * single-field discard.
 */
package com.almworks.structure.gantt.action.user

data class DiscardSandboxAllBarValuesAction(override val rowId: RowId) : BarUserAction, SimpleDescriptionUserAction {
    override val descriptionKey: String = "s.gantt.change.sandbox.discard"
    override val inverseDescriptionKey: String = "s.gantt.change.sandbox.revert"
}
