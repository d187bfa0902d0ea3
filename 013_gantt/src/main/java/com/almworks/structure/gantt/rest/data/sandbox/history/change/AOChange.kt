/*
 * Reduces the bar-attribute, leveling-delay and resource-attribute change families to one
 * type-plus-value pair that the history formatters read. Discard and Clear carry no value, and
 * Update carries the change's own value.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.action.data.AOChangeType
import com.almworks.structure.gantt.action.data.AOChangeType.CLEAR
import com.almworks.structure.gantt.action.data.AOChangeType.DISCARD
import com.almworks.structure.gantt.action.data.AOChangeType.UPDATE
import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.BarAttributesAOChange
import com.almworks.structure.gantt.action.data.LevelingDelayAOChange
import com.almworks.structure.gantt.action.data.ResourceAttributeAOChange
import com.almworks.structure.gantt.exception.GanttException

data class AOChange(val type: AOChangeType, val value: Any? = null) {
  companion object {
    /**
     * Branch order does not matter because the classes are distinct. Any AttributeChange outside
     * these nine cases throws GanttException, so a new change class reaching this method fails
     * until it gets a branch here.
     */
    fun of(ch: AttributeChange) = when (ch) {
      is BarAttributesAOChange.Discard<*>, is LevelingDelayAOChange.Discard, is ResourceAttributeAOChange.Discard<*> -> AOChange(DISCARD)
      is BarAttributesAOChange.Clear<*>, is LevelingDelayAOChange.Clear, is ResourceAttributeAOChange.Clear<*> -> AOChange(CLEAR)
      is BarAttributesAOChange.Update<*> -> AOChange(UPDATE, ch.value)
      is LevelingDelayAOChange.Update -> AOChange(UPDATE, ch.value)
      is ResourceAttributeAOChange.Update<*> -> AOChange(UPDATE, ch.value)
      else -> throw GanttException("not supported change: $ch")
    }
  }
}
