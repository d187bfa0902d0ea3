/*
 * Everything a handler gets while applying one change: identifiers, a sandbox flag, a value
 * provider, a service and a sink for effects.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.action.GanttActionService
import com.almworks.structure.gantt.estimate.AttributeValuesProvider

interface AttributeChangeContext<T> {
  val isSandbox: Boolean
  val structureId: Long
  val ganttId: Long
  val attributeValuesProvider: AttributeValuesProvider
  val service: GanttActionService<T>

  /**
   * Receives one effect together with the inverse effect paired with it.
   */
  fun recordEffectPair(effectPair: GanttActionEffectPair)
}
