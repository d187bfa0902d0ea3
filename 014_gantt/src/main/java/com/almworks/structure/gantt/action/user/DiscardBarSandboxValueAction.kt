/*
 * Records a request to discard one sandbox value of a bar, picked by the field flags, with fixed
 * message keys for doing and reverting it.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.BarSandboxFlag

data class DiscardBarSandboxValueAction(override val rowId: RowId, val field: AttributeFlags<BarSandboxFlag>) : BarUserAction, SimpleDescriptionUserAction {
    override val descriptionKey: String = "s.gantt.change.sandbox.discard"
    override val inverseDescriptionKey: String = "s.gantt.change.sandbox.revert"
}
