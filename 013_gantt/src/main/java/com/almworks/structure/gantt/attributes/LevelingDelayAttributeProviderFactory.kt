/*
 * Declares a factory that builds the leveling delay attribute provider for one gantt.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

/**
 * Constructs attribute provider for leveling delay.
 */
interface LevelingDelayAttributeProviderFactory {
  /**
   * Needs only the gantt and its item id resolver.
   */
  fun forGantt(gantt: IGantt, itemIdResolver: GanttItemIdResolver): BarAttributeProvider
}
