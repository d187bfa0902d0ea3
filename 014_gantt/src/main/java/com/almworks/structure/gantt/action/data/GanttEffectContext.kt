package com.almworks.structure.gantt.action.data

interface GanttEffectContext {
  /**
   * Registers a described action that the context runs.
   */
  fun effect(description: String, effect: () -> Unit)

  /**
   * Records a described reason the action is blocked.
   */
  fun block(description: String)
}
