/*
 * Pairs a basic graph with bar attributes keyed by row and copies both into a new
 * GraphDiagnostics; toDiagnostics sets only these two fields.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.graph.basic.BasicGraph
import com.almworks.structure.gantt.graph.diagnostics.GraphDiagnostics

data class GraphDumpData(val graph: BasicGraph, val barAttributes: Map<Long, GanttAttributes>) {
  fun toDiagnostics(): GraphDiagnostics<*> {
    val diagnostics = GraphDiagnostics<Any>()
    diagnostics.lastBasicGraph = graph
    diagnostics.attributes = barAttributes
    return diagnostics
  }
}
