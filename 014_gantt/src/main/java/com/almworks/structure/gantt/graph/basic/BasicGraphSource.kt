/*
 * Produces a basic graph update from a gantt assembly and a bar dependency provider.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.links.BarDependencyProvider

interface BasicGraphSource {
  fun getBasicGraphUpdate(assembly: GanttAssembly, linkProvider: BarDependencyProvider): BasicGraphUpdate
}
