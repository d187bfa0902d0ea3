package com.almworks.structure.gantt.action.data

interface GanttEffect {
  /**
   * Reports its work through the context instead of acting directly.
   */
  fun apply(context: GanttEffectContext)
}
