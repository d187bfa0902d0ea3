/*
 * Runtime exception that carries a message plus its own GraphDiagnostics instance, created with
 * the exception; diagnostics() returns that same instance on every call.
 */
package com.almworks.structure.gantt.graph.diagnostics;

import com.almworks.jira.structure.api.error.StructureRuntimeException;

public class GraphSchedulingError extends StructureRuntimeException {
  private final GraphDiagnostics myGraphDiagnostics = new GraphDiagnostics();

  public GraphSchedulingError(String message) {
    super(message);
  }

  public GraphDiagnostics diagnostics() {
    return myGraphDiagnostics;
  }
}
