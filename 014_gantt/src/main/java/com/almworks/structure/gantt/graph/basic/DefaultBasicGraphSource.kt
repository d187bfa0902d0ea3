/*
 * Either builds a basic graph from scratch or updates the previous one, depending on the rows
 * info.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.RowsInfo
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.links.BarDependencyProvider

internal class DefaultBasicGraphSource(private val rowsInfo: RowsInfo, private val lastBasicGantt: BasicGraph?) : BasicGraphSource {

  override fun getBasicGraphUpdate(assembly: GanttAssembly, linkProvider: BarDependencyProvider): BasicGraphUpdate {
    val basicBuilder = BasicGraphBuilder(assembly, linkProvider, rowsInfo)
    // When the rows info is full or there is no previous graph, the whole graph is built anew.
    if (rowsInfo.isFull || lastBasicGantt == null) return basicBuilder.build()

    return basicBuilder.update(lastBasicGantt)
  }
}
