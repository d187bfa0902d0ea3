/*
 * Declares how an AOBarAttributeProvider is built for one gantt from its dependency provider, item
 * id resolver and configuration.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.links.BarDependencyProvider
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

/**
 * Constructs attribute providers specific to each particular gantt.
 */
interface InternalAttributeProviderFactory {
  /**
   * Each call yields a provider tied to the given gantt.
   */
  fun forGantt(gantt: IGantt, dependencyProvider: BarDependencyProvider, idResolver: GanttItemIdResolver, config: Config<*>): AOBarAttributeProvider
}
