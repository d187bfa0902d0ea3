/*
 * Wraps a GanttChange as a chain step: applying visits the change, and reversing visits its
 * inverse with the same visitor.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result

class ChangeChainElement(private val visitor: GanttChangeVisitor<Result<GanttChange>>, private val change: GanttChange): ChainElement<GanttChange> {
  override fun apply(): Result<GanttChange>? = change.accept(visitor)
  override fun reverse(): Result<GanttChange>? = change.inverse().accept(visitor)
}
